/*
 * Encodes an avatar bitmap and reports the outcome through the view model's mainHandler. It passes
 * the size limits and quality to AvatarEditorViewModel.encodeAvatar and turns the bytes into a
 * single-line Base64 string. It then posts a StateUpdateTask carrying requestId, with kind 0 on
 * success and kind 1 on failure.
 */
package cn.obdador.player;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Base64;

public final class BitmapEncodeTask implements Runnable {
    public final AvatarEditorViewModel owner;
    public final Bitmap source;
    public final float maxWidth;
    public final float maxHeight;
    public final float quality;
    public final int requestId;

    public BitmapEncodeTask(AvatarEditorViewModel a, Bitmap b, float c, float d, float e, int f) {
        this.owner = a;
        this.source = b;
        this.maxWidth = c;
        this.maxHeight = d;
        this.quality = e;
        this.requestId = f;
    }

    @Override
    public final void run() {
        Bitmap src = this.source;
        float maxW = this.maxWidth;
        float maxH = this.maxHeight;
        float minQuality = this.quality;
        int token = this.requestId;
        AvatarEditorViewModel self = this.owner;
        Handler ui = self.mainHandler;
        try {
            byte[] data = AvatarEditorViewModel.encodeAvatar(src, maxW, maxH, minQuality);
            // Flag 2 is Base64.NO_WRAP, so the encoded string contains no line breaks.
            String result = Base64.encodeToString(data, 2);
            ui.post(new StateUpdateTask(self, token, result, 0));
        } catch (Exception | OutOfMemoryError ignored) {
            ui.post(new StateUpdateTask(self, token, "图片处理失败，请重新选择", 1));
        }
    }
}
