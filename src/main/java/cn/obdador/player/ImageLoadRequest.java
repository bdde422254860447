/*
 * Holds per-request state for a poster load. deliver hands the bitmap to the loader's main handler
 * exactly once by posting a PostedTask of kind 10. Later calls return early because posted is
 * checked and set under the object's lock.
 */
package cn.obdador.player;

import android.graphics.Bitmap;

import support.PostedTask;

public final class ImageLoadRequest {
    public final PosterLoader2 loader;
    public final CallbackDispatcher source;
    public final Resolution cache;

    public FetchGroup group;
    public boolean posted;
    public boolean decoded;
    /**
     * Marked volatile so that a cancellation written on one thread is seen by other threads
     * without taking the lock.
     */
    public volatile boolean cancelled;

    public ImageLoadRequest(PosterLoader2 loader, CallbackDispatcher source, Resolution cache) {
        this.loader = loader;
        this.source = source;
        this.cache = cache;
    }

    public final synchronized void deliver(Bitmap bitmap) {
        if (posted) {
            return;
        }
        posted = true;
        loader.mainHandler.post(new PostedTask(this, bitmap, 10));
    }
}
