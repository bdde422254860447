package cn.obdador.player;

import android.os.Handler;
import android.os.Looper;

import y0.o_2;

public final class PostedTaskRunnable implements Runnable {
    public final DownloadHelper owner;
    public final o_2 item;
    public final int action;

    public PostedTaskRunnable(DownloadHelper owner, o_2 item, int action) {
        this.action = action;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                // Action 0 re-posts this work as action 1 on the main thread. Action 1 then calls
                // downloadManager.e with the item's id and 3.
                new Handler(Looper.getMainLooper()).post(new PostedTaskRunnable(this.owner, this.item, 1));
                return;
            default:
                DownloadHelper helper = this.owner;
                helper.getClass();
                o_2 entry = this.item;
                String id = entry.i;
                helper.downloadManager.e(id, 3);
        }
    }
}
