package cn.obdador.player;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills the 站内信 row and the mail badge of the 我的 page with the number of unread messages, if
 * that page and its account are still the ones the request was made for.
 */
public final class UnreadCountCallback implements ApiCallback {
    public final MainActivity activity;
    public final int generation;
    public final JSONObject profile;
    public final String accountKey;
    public final LinearLayout row;
    public final TextView badge;

    public UnreadCountCallback(MainActivity activity, int generation, JSONObject profile, String accountKey, LinearLayout row, TextView badge) {
        this.activity = activity;
        this.generation = generation;
        this.profile = profile;
        this.accountKey = accountKey;
        this.row = row;
        this.badge = badge;
    }

    @Override
    public final void onResponse(JSONObject response, String error, int code) {
        if (!activity.isActive() || generation != activity.generation
                || !accountKey.equals(MainActivity.accountKey(activity.session.profile))) return;
        if (error != null) {
            PlayerAppUtils.updateAccountValue(row, "");
            return;
        }
        JSONArray messages = response.optJSONArray("messages");
        int unread = 0;
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message != null && !AccountActivity.isMessageRead(message)) unread++;
        }
        PlayerAppUtils.updateAccountValue(row, unread > 0 ? unread + " 条未读" : "");
        badge.setText(unread > 99 ? "99+" : String.valueOf(unread));
        badge.setContentDescription(unread + " 条未读站内信");
        badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
    }
}
