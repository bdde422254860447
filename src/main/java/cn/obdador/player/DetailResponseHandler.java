/*
 * Handles the two network replies of the detail screen: mode 0 is the title's own detail request
 * and any other mode is the search for alternative sources. Each reply is first matched against
 * the activity's loadToken or alternativesToken and dropped if the activity is inactive or a newer
 * request was made. If the owner check fails the activity finishes. A detail reply, whether
 * success or a non-401 error, goes on to start the alternatives search, whose reply later updates
 * the source section and its notice text.
 */
package cn.obdador.player;

import app.download.DetailErrorHandler;
import org.json.JSONArray;
import org.json.JSONObject;

public final class DetailResponseHandler implements ApiCallback {
    public final int mode;

    public final DetailActivity activity;
    public final int requestId;

    public DetailResponseHandler(DetailActivity activity, int requestId, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.requestId = requestId;
    }

    /**
     * Uses a labelled block so a non-zero mode skips the detail code and falls through to the
     * alternatives code below it.
     */
    @Override
    public final void onResponse(JSONObject json, String error, int code) {
        String altNotice;
        DetailActivity activity;
        int id;
        label55: {
            switch (this.mode) {
                case 0:
               activity = this.activity;
               id = this.requestId;
               // Requests started before the latest load carry an older id and are ignored.
               if (!activity.isActive()) {
                  return;
               } else if (id != activity.loadToken) {
                  return;
               } else if (!activity.isOwnerValid()) {
                  activity.finish();
                  return;
               } else {
                  activity.content.removeAllViews();
                  // On error the content is rebuilt as the message, a retry button and the source
                  // section; DetailErrorHandler gets the HTTP code.
                  if (error != null) {
                      activity.content.addView(
                         activity.createTextView(16, activity.textColor, error)
                      );
                      activity.addSpacer(12);
                      altNotice = "重新加载";
                      // 401 changes the button text to a sign-in prompt.
                      if (code == 401) {
                         altNotice = "登录后重试";
                      }

                      activity.content
                         .addView(activity.createAccentButton(altNotice, new DetailErrorHandler(activity, code, 1)));
                      activity.addSpacer(16);
                      activity.buildSourceSection();
                      // After a 401 no alternatives search is started; other errors still search
                      // for sources.
                      if (code == 401) {
                         return;
                      }
                  } else {
                      // Success keeps the raw JSON as the detail and merges it into the card
                      // before the detail view is built.
                      activity.detail = json;
                      activity.mergeCard(json);
                      activity.buildDetailView();
                  }

                   activity.searchAlternatives();
                  return;
               }
            default:
               break label55;
               }
        }

        // Alternatives reply: guarded like the detail reply, but with alternativesToken.
        activity = this.activity;
        id = this.requestId;
        if (!activity.isActive()) {
            return;
         } else if (id != activity.alternativesToken) {
            return;
         } else if (!activity.isOwnerValid()) {
             activity.finish();
            return;
         } else {
             activity.searchingSources = false;
             // Only a success marks the sources as searched; an error leaves a retry notice (a
             // sign-in prompt for 401).
             activity.sourcesSearched = error == null;
            if (error != null) {
               altNotice = "其他来源暂时无法加载，点击重试";
               if (code == 401) {
                  altNotice = "登录后可查找其他来源";
               }

                activity.alternativesNotice = altNotice;
            } else {
                // On success json is read without a null check; items are added one by one and
                // then synced to the card.
                JSONArray items = json.optJSONArray("items");
               if (items != null) {
                  for(int index = 0;index < items.length();++index) {
                      activity.addVariant(items.optJSONObject(index));
                  }
               }

                activity.syncVariantsToCard();
               altNotice = "";
               // A partial result takes priority over the missing-year notice; neither leaves the
               // notice empty.
               if (json.optBoolean("partial")) {
                  altNotice = "部分来源暂未响应，已保留可用结果 · 点击重试";
               } else {
                  if ("missing-year".equals(json.optString("matchStatus"))) {
                     altNotice = "来源未提供年份，暂未自动合并同名作品";
                  }
               }

                activity.alternativesNotice = altNotice;
            }

             // The source UI is refreshed after both the error and success paths.
             activity.updateSourceUi();
         }
   }
}
