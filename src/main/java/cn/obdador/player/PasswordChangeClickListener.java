/*
 * Validates the password-change form, then submits it. The checks run in order: ownership, a
 * non-empty current password, a new password of at least 8 characters, then a matching
 * confirmation. The first check that fails marks its field and focuses it. On success the button
 * and all three fields are disabled, and the current and new passwords are posted.
 * AccountPasswordCallback receives requestSeq and ownerKey as read at submit time, along with the
 * controls.
 */
package cn.obdador.player;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.download.AccountPasswordCallback;

public final class PasswordChangeClickListener implements View.OnClickListener {
    public final AccountActivity activity;
    public final EditText currentPasswordField;
    public final EditText newPasswordField;
    public final EditText confirmPasswordField;
    public final Button submitButton;

    public PasswordChangeClickListener(AccountActivity activity, EditText currentPasswordField, EditText newPasswordField, EditText confirmPasswordField, Button submitButton) {
        this.activity = activity;
        this.currentPasswordField = currentPasswordField;
        this.newPasswordField = newPasswordField;
        this.confirmPasswordField = confirmPasswordField;
        this.submitButton = submitButton;
    }

    @Override
    public final void onClick(View view) {
        AccountActivity activity = this.activity;
        // If the activity is no longer current for its owner key, the account screen is left
        // without submitting.
        if (!activity.isCurrentOwner(activity.ownerKey)) {
            activity.exitAccount();
            return;
        }
        EditText currentPasswordField = this.currentPasswordField;
        if (currentPasswordField.length() == 0) {
            currentPasswordField.setError("请输入当前密码");
            currentPasswordField.requestFocus();
            return;
        }
        EditText newPasswordField = this.newPasswordField;
        // Counts characters: 7 fails and 8 passes.
        if (newPasswordField.length() < 8) {
            newPasswordField.setError("新密码至少 8 位");
            newPasswordField.requestFocus();
            return;
        }
        String newPassword = this.newPasswordField.getText().toString();
        EditText confirmPasswordField = this.confirmPasswordField;
        // Exact string comparison with no trimming, so a trailing space makes the two entries
        // differ.
        if (!newPassword.equals(confirmPasswordField.getText().toString())) {
            confirmPasswordField.setError("两次输入的密码不一致");
            confirmPasswordField.requestFocus();
            return;
        }
        AccountActivity activity2 = this.activity;
        int num = activity2.requestSeq;
        String str = activity2.ownerKey;
        Button submitButton = this.submitButton;
        // Disabled before the request is sent, so repeated taps cannot post twice while it is
        // pending.
        submitButton.setEnabled(false);
        for (EditText editText : new EditText[]{currentPasswordField, newPasswordField, confirmPasswordField}) {
            editText.setEnabled(false);
        }
        activity2.showStatus("正在更新密码…", false);
        activity2.session.post("/api/auth/password/change", ApiClient.jsonOf("current_password", currentPasswordField.getText().toString(), "password", this.newPasswordField.getText().toString()), new AccountPasswordCallback(activity2, num, str, submitButton, currentPasswordField, newPasswordField, confirmPasswordField));
    }
}
