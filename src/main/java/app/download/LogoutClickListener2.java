/*
 * Dialog button handler that logs out one login session of an account. It checks the account is
 * still current and the session has an id. It then disables the triggering button and sends a
 * DELETE request whose result goes to AccountSessionCallback in mode 1.
 */
package app.download;

import android.content.DialogInterface;
import android.widget.Button;

import cn.obdador.player.AccountActivity;

import org.json.JSONObject;

public final class LogoutClickListener2 implements DialogInterface.OnClickListener {
    public final AccountActivity activity;
    public final int accountIndex;
    public final String accountName;
    public final JSONObject session;
    public final Button button;

    public LogoutClickListener2(int accountIndex, Button button, AccountActivity activity, String accountName, JSONObject session) {
        this.activity = activity;
        this.accountIndex = accountIndex;
        this.accountName = accountName;
        this.session = session;
        this.button = button;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AccountActivity activity = this.activity;
        String accountName = this.accountName;
        int accountIndex = this.accountIndex;
        // If the account changed while the dialog was open, the click does nothing.
        if (!activity.isStillCurrent(accountName, accountIndex)) return;
        JSONObject session = this.session;
        String sessionId = session.optString("id");
        // Without an id there is no path to address, so a status message asks for a refresh and no
        // request is sent.
        if (sessionId.isEmpty()) {
            activity.showStatus("设备记录无效，请刷新后重试", true);
            return;
        }
        Button button = this.button;
        // The button is disabled before the request so repeated taps do not send duplicate
        // deletes. The same button is handed to the callback.
        button.setEnabled(false);
        activity.showStatus("正在退出设备…", false);
        // The id is URL-encoded so it forms a single path segment even if it contains characters
        // such as slashes.
        activity.apiClient.request("DELETE", "/api/auth/sessions/" + ApiClient.urlEncode(sessionId), new JSONObject(), new AccountSessionCallback(activity, accountIndex, accountName, button, 1));
    }
}
