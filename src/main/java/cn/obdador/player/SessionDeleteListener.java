/*
 * Carries out sign-out of one device session after the user confirms in a dialog. On click, it
 * drops the action if the account screen's current request no longer matches sessionKey and
 * position. It rejects a session whose "id" is empty. Otherwise it disables the row's button,
 * shows progress, and enqueues a DELETE with an empty JSON body to the sessions endpoint.
 * AccountResultCallback in mode 1 handles the reply.
 */
package cn.obdador.player;

import android.content.DialogInterface;
import android.widget.Button;

import org.json.JSONObject;

public final class SessionDeleteListener implements DialogInterface.OnClickListener {
    public final AccountActivity accountActivity;
    public final int position;
    public final String sessionKey;
    public final JSONObject session;
    public final Button button;

    public SessionDeleteListener(int position, Button button, AccountActivity accountActivity, String sessionKey, JSONObject session) {
        this.accountActivity = accountActivity;
        this.position = position;
        this.sessionKey = sessionKey;
        this.session = session;
        this.button = button;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AccountActivity accountActivity = this.accountActivity;
        if (!accountActivity.isCurrentRequest(sessionKey, position)) return;
        String sessionId = session.optString("id");
        if (sessionId.isEmpty()) {
            accountActivity.showStatus("设备记录无效，请刷新后重试", true);
            return;
        }
        Button button = this.button;
        // The button is disabled before the request is queued, so a second tap cannot queue
        // another delete for the same row.
        button.setEnabled(false);
        accountActivity.showStatus("正在退出设备…", false);
        accountActivity.session.enqueue(
                "DELETE", "/api/auth/sessions/" + ApiClient.urlEncode(sessionId), new JSONObject(),
                new AccountResultCallback(accountActivity, position, sessionKey, button, 1));
    }
}
