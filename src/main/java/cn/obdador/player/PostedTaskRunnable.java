/*
 * Applies a stop reason to one DownloadRequest through the helper's DownloadManager; action 0
 * routes the work through the main looper first.
 */
package cn.obdador.player;

import android.os.Handler;
import android.os.Looper;

import androidx.media3.exoplayer.offline.DownloadRequest;

public final class PostedTaskRunnable implements Runnable {
    public final DownloadHelper owner;
    public final DownloadRequest item;
    public final int action;

    public PostedTaskRunnable(DownloadHelper owner, DownloadRequest item, int action) {
        this.action = action;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                // Action 0 re-posts this work as action 1 on the main thread. Action 1 then calls
                // downloadManager.setStopReason with the item's id and 3.
                new Handler(Looper.getMainLooper()).post(new PostedTaskRunnable(this.owner, this.item, 1));
                return;
            default:
                DownloadHelper helper = this.owner;
                // getClass() fails fast with a NullPointerException when owner is null, before the
                // request is read.
                helper.getClass();
                DownloadRequest entry = this.item;
                String id = entry.id;
                // Any non-zero action runs this directly on the calling thread.
                helper.downloadManager.setStopReason(id, 3);
        }
    }
}
