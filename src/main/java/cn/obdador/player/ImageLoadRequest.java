package cn.obdador.player;

import android.graphics.Bitmap;

import support.PostedTask;

public final class ImageLoadRequest {
    public final PosterLoader2 target;
    public final CallbackDispatcher source;
    public final Resolution cache;

    public ImageTarget callback;
    public boolean posted;
    public boolean decoded;
    public volatile boolean cancelled;

    public ImageLoadRequest(PosterLoader2 loader, CallbackDispatcher source, Resolution cache) {
        this.target = loader;
        this.source = source;
        this.cache = cache;
    }

    /**
     * Synchronized with the posted flag so only the first bitmap is posted to the main thread.
     * Later calls are dropped.
     */
    public final synchronized void deliverBitmap(Bitmap bitmap) {
        if (posted) {
            return;
        }
        posted = true;
        target.mainHandler.post(new PostedTask(this, bitmap, 10));
    }
}
