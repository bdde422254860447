package cn.obdador.player;

import androidx.media3.exoplayer.offline.DownloadManager;

/** Detaches itself on its first callback and hands control back to the owning task. */
public final class DownloadRemovalListener implements DownloadManager.Listener {
    public final DownloadHelper owner;

    public DownloadRemovalListener(DownloadHelper owner) {
        this.owner = owner;
    }

    @Override
    public final void onInitialized(DownloadManager manager) {
        // Removing itself before flushPending means this listener runs only once.
        manager.removeListener(this);
        DownloadHelper.flushPending(owner, null);
    }
}
