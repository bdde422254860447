/*
 * Runs one account-screen action chosen by the integer code given at construction, so a single
 * Runnable type can serve every account menu entry. Most codes forward to AccountActivity methods
 * or open LegalActivity with a document name. Code 8 asks for confirmation before logging out.
 * Code 9 starts a password reset only while the activity still passes its owner check. Any other
 * value reloads the session.
 */
package app.download;

import android.app.AlertDialog;
import android.content.Intent;

import cn.obdador.player.AccountActivity;
import cn.obdador.player.LegalActivity;
import cn.obdador.player.LoginActivity;

import org.json.JSONObject;

public final class AccountMenuAction implements Runnable {
    public final int action;
    public final AccountActivity activity;

    public AccountMenuAction(AccountActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Each case reads the activity from the field before using it. Every case returns, so no
        // case falls through into the next.
        AccountActivity activity;
        switch (action) {
            case 0: activity = this.activity;
                activity.confirmLeave();
                return;
            case 1: activity = this.activity;
                activity.navigateTo("profile");
                return;
            case 2: activity = this.activity;
                activity.navigateTo("messages");
                return;
            case 3: activity = this.activity;
                activity.navigateTo("password");
                return;
            case 4: activity = this.activity;
                activity.navigateTo("connections");
                return;
            case 5: activity = this.activity;
                activity.navigateTo("devices");
                return;
            case 6: activity = this.activity;
                activity.startActivity(new Intent(activity, LegalActivity.class).putExtra("document", "terms"));
                return;
            case 7: activity = this.activity;
                activity.startActivity(new Intent(activity, LegalActivity.class).putExtra("document", "privacy"));
                return;
            // The generation, owner key and current user are read when the dialog is built, not
            // when the user confirms. LogoutClickListener gets the values from the moment the
            // dialog opened. The title and message ask whether to log out and say that local
            // favorites and watch history stay on the device.
            case 8:
                activity = this.activity;
                int generation = activity.generation;
                String ownerKey = activity.ownerKey;
                JSONObject user = activity.session.currentUser;
                new AlertDialog.Builder(activity).setTitle("退出当前账号？").setMessage("本机收藏和观看历史会保留，下次登录同一账号可继续查看。").setNegativeButton("取消", null).setPositiveButton("退出登录", new LogoutClickListener(activity, generation, ownerKey, user, 0)).show();
                return;
            case 9: activity = this.activity;
                // If the owner check fails, the user is sent to login and no reset screen opens.
                if (!activity.isCurrentOwner(activity.ownerKey)) {
                    activity.redirectToLogin();
                    return;
                } else {
                    // The flag is set before startActivity, so it is already true when the
                    // activity returns from the reset screen. optString gives an empty string when
                    // the user object has no email.
                    activity.returningFromReset = true;
                    activity.startActivity(new Intent(activity, LoginActivity.class).putExtra("mode", "reset")
                            .putExtra("email", activity.session.currentUser.optString("email")));
                    return;
                }
            case 10:
                this.activity.finish();
                return;
            case 11: activity = this.activity;
                activity.render();
                return;
            // Every code outside 0 to 11, including negative values, ends up here.
            default: activity = this.activity;
                activity.loadSession();
        }
    }
}
