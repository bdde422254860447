/*
 * Receives the result of a password change. The reply is acted on only if the captured session key
 * and request id are still current. In that case the button and all three password fields are
 * re-enabled, then either the error is shown or the fields are cleared, the draft is dropped and
 * the user leaves the page.
 */
package app.download;

import android.widget.Button;
import android.widget.EditText;

import cn.obdador.player.AccountActivity;
import cn.obdador.player.ApiCallback;

import org.json.JSONObject;

public final class AccountPasswordCallback implements ApiCallback {
    private final AccountActivity activity;
    private final int requestId;
    private final String sessionKey;
    private final Button button;
    private final EditText oldPassword, newPassword, repeatPassword;

    public AccountPasswordCallback(AccountActivity activity, int requestId, String sessionKey, Button button, EditText oldPassword, EditText newPassword, EditText repeatPassword) {
        this.activity = activity; this.requestId = requestId; this.sessionKey = sessionKey; this.button = button;
        this.oldPassword = oldPassword; this.newPassword = newPassword; this.repeatPassword = repeatPassword;
    }

    @Override
    public final void onResponse(JSONObject response, String error, int statusCode) {
        AccountActivity activity = this.activity;

        // A stale reply, or one for another session, changes nothing, so the controls keep
        // whatever state they have.
        if (activity.isCurrentRequest(sessionKey, requestId)) {
            button.setEnabled(true);
            EditText[] passwordInputs = {oldPassword, newPassword, repeatPassword};
            for(EditText input : passwordInputs) input.setEnabled(true);
            if (error != null) {
                activity.showStatus(error, true);
            } else {
                for(EditText input : passwordInputs) input.setText("");
                activity.showToast("密码已更新");
                activity.draftJson = null;
                // On success, an entry page of "home" switches back to the home page and
                // re-renders; any other entry page closes the activity.
                if (activity.entryPage.equals("home")) {
                    activity.page = "home";
                    activity.renderPage();
                } else {
                    activity.finish();
                }
            }
        }
    }
}
