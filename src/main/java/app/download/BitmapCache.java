/*
 * LRU bitmap cache whose entries are weighed by byte count, so maxSize is a budget in bytes.
 */
package app.download;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCache extends LruCache<String, Bitmap> {
    public BitmapCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public final int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }
}
