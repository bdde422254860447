/*
 * When the update dialog is cancelled rather than answered, the offered update is deferred by
 * calling AppUpdater.remindLater with the same UpdateInfo.
 */
package app.download;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    private final AppUpdater owner; private final UpdateInfo target;
    public DialogCancelListener(AppUpdater owner, UpdateInfo target) { this.owner = owner; this.target = target; }
    @Override public final void onCancel(DialogInterface dialog) { owner.remindLater(target); }
}
