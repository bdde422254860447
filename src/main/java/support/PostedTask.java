package support;

import android.graphics.Bitmap;

import cn.obdador.player.CoverLoadListener;
import cn.obdador.player.ImageLoadRequest;

/**
 * Main-thread delivery of a loaded image (kind 10): shown unless the request was cancelled
 * meanwhile.
 */
public final class PostedTask implements Runnable {
    public final ImageLoadRequest request;
    public final Bitmap bitmap;
    public final int kind;

    public PostedTask(ImageLoadRequest request, Bitmap bitmap, int kind) {
        this.request = request;
        this.bitmap = bitmap;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (request.cancelled) return;
        ((CoverLoadListener) request.source.target).showBitmap(bitmap);
    }
}
