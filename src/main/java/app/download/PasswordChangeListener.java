/*
 * Validates the change-password form and sends the change request. First it checks that the
 * activity still belongs to its owner, then it checks the three fields in order. It locks the form
 * while the request runs and hands the fields and button to AccountPasswordCallback.
 */
package app.download;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.obdador.player.AccountActivity;

public final class PasswordChangeListener implements View.OnClickListener {
    public final AccountActivity activity;
    public final EditText currentPasswordField, newPasswordField, confirmField;
    public final Button submitButton;

    public PasswordChangeListener(AccountActivity activity, EditText currentPasswordField, EditText newPasswordField, EditText confirmField, Button submitButton) {
        this.activity = activity;
        this.currentPasswordField = currentPasswordField;
        this.newPasswordField = newPasswordField;
        this.confirmField = confirmField;
        this.submitButton = submitButton;
    }

    @Override
    public final void onClick(View view) {
        AccountActivity activity;
        activity = this.activity;
        if (!activity.isCurrentOwner(activity.ownerKey)) {
            activity.redirectToLogin();
            return;
        }

        // Checks stop at the first failure. Only one field at a time gets an error and focus.
        if (currentPasswordField.length() == 0) {
            currentPasswordField.setError("请输入当前密码");
            currentPasswordField.requestFocus();
            return;
        }
        // Length counts characters, so a 7-character password is rejected and an 8-character one
        // is accepted.
        if (newPasswordField.length() < 8) {
            newPasswordField.setError("新密码至少 8 位");
            newPasswordField.requestFocus();
            return;
        }
        // The comparison is exact and case-sensitive, with no trimming.
        if (!newPasswordField.getText().toString().equals(confirmField.getText().toString())) {
            confirmField.setError("两次输入的密码不一致");
            confirmField.requestFocus();
            return;
        }
        // Generation and owner key are read before the request, so the callback receives the
        // values from the time of submission.
        int generation = activity.generation;
        String ownerKey = activity.ownerKey;
        Button button = submitButton;
        // The button and all three fields are disabled before posting, so a second tap cannot send
        // a duplicate request. The callback receives them for later handling.
        button.setEnabled(false);
        EditText[] editTexts = {currentPasswordField, newPasswordField, confirmField};
        for (EditText editText : editTexts) editText.setEnabled(false);
        activity.showStatus("正在更新密码…", false);
        this.activity.session.post("/api/auth/password/change"
                , ApiClient.jsonOf("current_password", currentPasswordField.getText().toString(), "password", newPasswordField.getText().toString())
                , new AccountPasswordCallback(activity, generation, ownerKey, button, currentPasswordField, newPasswordField, confirmField));
    }
}
