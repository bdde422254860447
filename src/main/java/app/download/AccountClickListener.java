/*
 * Handles the two account-screen buttons. Mode 0 saves the edited profile with a PATCH request;
 * any other mode re-fetches the session with a GET. Each branch first checks that the stored owner
 * key is still current and redirects to login if it is not. It then disables its button, shows a
 * progress status and passes the activity's generation and owner key, read at click time, to the
 * callback.
 */
package app.download;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.obdador.player.AccountActivity;

import org.json.JSONObject;

public final class AccountClickListener implements View.OnClickListener {
    private final int mode; private final AccountActivity activity; private final Button button;
    public AccountClickListener(AccountActivity activity, Button button, int mode) { this.mode = mode; this.activity = activity; this.button = button; }
    @Override public final void onClick(View view) {
        switch (mode) {
            case 0:
                if (!activity.isCurrentOwner(activity.ownerKey)) { activity.redirectToLogin(); break; }
                JSONObject profilePatch = activity.collectProfile(true);
                // The name length is counted in code points, not chars, so a name of two emoji
                // (String length 4) counts as 2. A count below 2 marks the input with an error and
                // sends no request.
                if (profilePatch.optString("display_name").codePointCount(0, profilePatch.optString("display_name").length()) < 2) {
                    activity.nameInput.setError("昵称至少需要 2 个字符");
                    activity.nameInput.requestFocus();
                    break;
                }
                // The generation and owner are captured now so the callback can compare them with
                // the activity's state when the reply arrives.
                int homeRequest = activity.generation; String requestOwner = activity.ownerKey; Button homeButton_1 = button;
                homeButton_1.setEnabled(false);
                // The four profile inputs are locked while the save is in flight; any that are
                // null are skipped.
                EditText[] fields_1={activity.nameInput,activity.bioInput,activity.locationInput,activity.websiteInput}; for(View field:fields_1) if(field!=null) field.setEnabled(false);
                activity.showStatus("正在保存…", false);
                activity.session.request("PATCH", "/api/auth/profile", profilePatch,
                        new app.download.SaveProfileCallback(homeRequest, homeButton_1, activity, requestOwner, profilePatch));
                break;
            default:
                if (!activity.isCurrentOwner(activity.ownerKey)) { activity.redirectToLogin(); break; }
                int sessionRequest = activity.generation;
                String sessionOwner = activity.ownerKey;
                Button sessionButton_2 = button;
                sessionButton_2.setEnabled(false);
                activity.showStatus("正在刷新…", false);
                activity.session.get("/api/auth/session", new AccountSessionCallback(activity, sessionRequest, sessionOwner, sessionButton_2, 0));
        }
    }
}
