/*
 * When the dialog is shown, attaches an AccountActivityClickListener with action 2 to its positive
 * button, replacing the dialog's own click handling for that button.
 */
package cn.obdador.player;

import android.content.DialogInterface;
import android.widget.Button;

public final class AccountDialogShowListener implements DialogInterface.OnShowListener {
    public final AccountActivity activity;

    public AccountDialogShowListener(AccountActivity owner) {
        activity = owner;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        // This runs in onShow because the dialog's buttons can only be looked up once the dialog
        // has been created.
        Button saveButton = activity.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        saveButton.setOnClickListener(new AccountActivityClickListener(activity, 2));
    }
}
