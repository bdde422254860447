/*
 * Handles two detail-screen responses, chosen by type: 0 for the main detail load and any other
 * value for the alternative-source search. Each branch drops responses for a closed screen or for
 * a request id that is no longer the latest. A successful or non-401 failed detail load goes on to
 * search alternatives, and the alternatives result updates the source UI with a status message.
 */
package app.download;

import cn.obdador.player.DetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DetailLoadCallback implements ResponseCallback {
    public final int type;
    public final DetailActivity activity;
    public final int requestId;

    public DetailLoadCallback(DetailActivity activity, int requestId, int source) {
        this.type = source;
        this.activity = activity;
        this.requestId = requestId;
    }

    @Override public final void onResponse(JSONObject payload, String error, int status) {
        int MAX_PAGES = DetailActivity.NONE;
        DetailActivity activity = this.activity;
        int requestId = this.requestId;
        switch (type) {
            case 0 -> {
                if (!activity.isActive() || requestId != activity.detailRequestSeq) return;
                activity.content.removeAllViews();
                // On error the content shows the message and a retry button, whose label asks for
                // login when status is 401.
                if (error != null) {
                    activity.content.addView(activity.makeTextView(16, activity.textColor, error));
                    activity.addSpacer(12);
                    activity.content.addView(activity.createPrimaryButton(status == 401 ? "登录后重试" : "重新加载",
                            new DetailErrorHandler(activity, status, 1)));
                    activity.addSpacer(16);
                    activity.buildSourePanel();
                    // Stops after a 401, so no alternatives search runs without login; other
                    // errors still search.
                    if (status == 401) return;
                }
                else {
                    activity.detail = payload;
                    activity.mergeCard(payload);
                    activity.buildDetailView();
                }
                activity.searchAlternatives();
            }
            default -> {
                if (!activity.isActive() || requestId != activity.alternativesRequestSeq) return;
                boolean success = error == null;
                activity.searchingAlternatives = false;
                // Cleared on failure, so variants are marked as not loaded.
                activity.variantsLoaded = success;
                if (error != null) activity.alternativeStatus = status == 401 ? "登录后可查找其他来源" : "其他来源暂时无法加载，点击重试";
                else {
                    JSONArray items = payload.optJSONArray("items");
                    // Entries that are not objects reach addVariant as null from optJSONObject.
                    if (items != null) for (int i = 0; i < items.length(); i++) activity.addVariant(items.optJSONObject(i));
                    activity.syncVariants();
                    // "partial" takes precedence over the missing-year notice; when neither
                    // applies the status is empty.
                    activity.alternativeStatus = payload.optBoolean("partial") ? "部分来源暂未响应，已保留可用结果 · 点击重试"
                            : "missing-year".equals(payload.optString("matchStatus"))
                            ? "来源未提供年份，暂未自动合并同名作品"
                            : "";
                }
                activity.refreshSourceUi();
            }
        }
    }
}
