/*
 * Turns an integer action code into one step on an AccountActivity, so one Runnable type can serve
 * as many different callbacks. run switches on the code fixed at construction. Codes 0–4 open
 * named account pages, 5 and 6 start LegalActivity, and 7, 11 and 12 raise confirmation dialogs
 * whose positive buttons hand off to other listener classes. Code 8 checks ownership before a
 * reset, and 9, 10 and 13–16 each forward to one activity method. Any code outside 0–16 finishes
 * the activity.
 */
package cn.obdador.player;

import android.app.AlertDialog;
import android.content.Intent;

public final class AccountActionRunnable implements Runnable {
    /**
     * Read only by the switch in run; it picks which single branch executes.
     */
    public final int action;
    public final AccountActivity activity;

    public AccountActionRunnable(AccountActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                AccountActivity activity = this.activity;
                activity.openPage("profile");
                return;
            }
            case 1: {
                AccountActivity activity = this.activity;
                activity.openPage("messages");
                return;
            }
            case 2: {
                AccountActivity activity = this.activity;
                activity.openPage("password");
                return;
            }
            case 3: {
                AccountActivity activity = this.activity;
                activity.openPage("connections");
                return;
            }
            case 4: {
                AccountActivity activity = this.activity;
                activity.openPage("devices");
                return;
            }
            case 5: {
                AccountActivity activity = this.activity;
                // Cases 5 and 6 start the same LegalActivity and differ only in the "document"
                // extra value, "terms" versus "privacy".
                activity.startActivity(new Intent(activity, LegalActivity.class).putExtra("document", "terms"));
                return;
            }
            case 6: {
                AccountActivity activity = this.activity;
                activity.startActivity(new Intent(activity, LegalActivity.class).putExtra("document", "privacy"));
                return;
            }
            case 7: {
                AccountActivity activity = this.activity;
                // The negative button has a null listener, so it only closes the dialog. The
                // DialogClickListener captures requestSeq, ownerKey and the profile when the
                // dialog is shown, not when the button is clicked.
                new AlertDialog.Builder(activity)
                        .setTitle("\u9000\u51fa\u5f53\u524d\u8d26\u53f7\uff1f")
                        .setMessage("\u672c\u673a\u6536\u85cf\u548c\u89c2\u770b\u5386\u53f2\u4f1a\u4fdd\u7559\uff0c\u4e0b\u6b21\u767b\u5f55\u540c\u4e00\u8d26\u53f7\u53ef\u7ee7\u7eed\u67e5\u770b\u3002")
                        .setNegativeButton("\u53d6\u6d88", null)
                        .setPositiveButton("\u9000\u51fa\u767b\u5f55", new DialogClickListener(activity, activity.requestSeq, activity.ownerKey, activity.session.profile, 0))
                        .show();
                return;
            }
            case 8: {
                AccountActivity activity = this.activity;
                // If ownerKey is no longer the current owner, the account is exited instead of
                // opening a reset. Otherwise the reset login screen opens with the profile's
                // email.
                if (!activity.isCurrentOwner(activity.ownerKey)) {
                    activity.exitAccount();
                } else {
                    // Set before startActivity so the flag is already true when the activity
                    // resumes after LoginActivity.
                    activity.returningFromReset = true;
                    activity.startActivity(new Intent(activity, LoginActivity.class).putExtra("mode", "reset").putExtra("email", activity.session.profile.optString("email")));
                }
                return;
            }
            case 9: {
                AccountActivity activity = this.activity;
                activity.handleSaveResult();
                return;
            }
            case 10: {
                AccountActivity activity = this.activity;
                activity.processAvatarState();
                return;
            }
            case 11: {
                AccountActivity activity = this.activity;
                // The dialog appears only when the profile is not syncing and the owner is still
                // current; otherwise the tap does nothing. The listener captures profile_revision
                // at show time, or 0 when the field is absent.
                if (!activity.profileViewModel.syncing && activity.isCurrentOwner(activity.ownerKey)) {
                    new AlertDialog.Builder(activity).setTitle("\u79fb\u9664\u5934\u50cf\uff1f").setMessage("\u5c06\u663e\u793a\u6635\u79f0\u9996\u5b57\uff0c\u5176\u4ed6\u767b\u5f55\u65b9\u5f0f\u4e0d\u4f1a\u81ea\u52a8\u8986\u76d6\u3002").setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u79fb\u9664", new RemoveAvatarListener(activity, activity.ownerKey, activity.session.profile.optLong("profile_revision", 0L))).show();
                }
                return;
            }
            case 12: {
                AccountActivity activity = this.activity;
                // The positive button routes to AccountDialogListener with code 1; the negative
                // button only closes.
                new AlertDialog.Builder(activity).setTitle("\u91cd\u65b0\u8f7d\u5165\u8d44\u6599\uff1f").setMessage("\u672a\u4fdd\u5b58\u7684\u6587\u5b57\u4fee\u6539\u5c06\u88ab\u66ff\u6362\u3002").setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u91cd\u65b0\u8f7d\u5165", new AccountDialogListener(activity, 1)).show();
                return;
            }
            case 13: {
                AccountActivity activity = this.activity;
                activity.renderPage();
                return;
            }
            case 14: {
                AccountActivity activity = this.activity;
                activity.loadSession();
                return;
            }
            case 15: {
                AccountActivity activity = this.activity;
                activity.confirmDiscard();
                return;
            }
            case 16: {
                AccountActivity activity = this.activity;
                activity.launchImagePicker();
                return;
            }
            default:
                // Catch-all for any code other than 0–16.
                this.activity.finish();
        }
    }
}
