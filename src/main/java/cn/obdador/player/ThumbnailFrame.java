/*
 * Holds a bitmap together with the playback time, in milliseconds, it belongs to.
 */
package cn.obdador.player;

import android.graphics.Bitmap;

public final class ThumbnailFrame {
    public final Bitmap bitmap;
    public final long timeMs;

    public ThumbnailFrame(long timeMs, Bitmap bitmap) {
        this.bitmap = bitmap;
        this.timeMs = timeMs;
    }
}
