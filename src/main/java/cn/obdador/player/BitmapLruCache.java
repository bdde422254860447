/*
 * Caches thumbnail frames by string key, weighing each entry by its bitmap's byte count, so
 * maxSize is a byte budget.
 */
package cn.obdador.player;

import android.util.LruCache;

public final class BitmapLruCache extends LruCache<String, ThumbnailFrame> {
    @Override
    public final int sizeOf(String key, ThumbnailFrame value) {
        ThumbnailFrame frame = value;
        return frame.bitmap.getByteCount();
    }

    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }
}
