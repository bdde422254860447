/*
 * When the dialog it listens to is cancelled instead of answered, asks the update manager to
 * postpone the stored update info.
 */
package cn.obdador.player;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final UpdateManager owner;
    public final UpdateInfo handle;
    public DialogCancelListener(UpdateManager owner, UpdateInfo handle) {
        this.owner = owner;
        this.handle = handle;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.owner.postponeUpdate(this.handle);
    }
}
