/*
 * Handles cancellation of a dialog for one of two owner activities, chosen by the type code given
 * at construction. Type 0 treats the owner as an AccountActivity and resets its dialog state; any
 * other value treats it as a MainActivity and cancels its m3uImporter load.
 */
package cn.obdador.player;

import android.content.DialogInterface;

public final class DialogCancelListener2 implements DialogInterface.OnCancelListener {
    public final int type;
    public final BaseActivity owner;

    public DialogCancelListener2(BaseActivity owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (type) {
            case 0: {
                // The owner is cast inside each branch, so a type code that does not match the
                // owner's real class fails here with a ClassCastException.
                AccountActivity accountActivity = (AccountActivity) owner;
                accountActivity.dialog = null;
                accountActivity.avatarViewModel.reset();
                accountActivity.showStatus("", false);
                break;
            }
            default:
                ((MainActivity) owner).m3uImporter.cancelLoad();
                break;
        }
    }
}
