package cn.obdador.player;

import android.content.DialogInterface;

/**
 * When the cache dialog closes, later results are ignored, a pending request is cancelled and the
 * dialog stops watching the screen's lifecycle.
 */
public final class CacheDialogDismissListener implements DialogInterface.OnDismissListener {
    public final PlaybackCacheDialog cacheDialog;

    public CacheDialogDismissListener(PlaybackCacheDialog cacheDialog) {
        this.cacheDialog = cacheDialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        cacheDialog.clearing = true;
        CancellableAction pending = cacheDialog.cancelTask;
        cacheDialog.cancelTask = null;
        if (pending != null) {
            pending.cancelled = true;
            if (pending.onCancel != null) pending.onCancel.run();
        }
        cacheDialog.activity.getLifecycle().removeObserver(cacheDialog);
    }
}
