/*
 * ImageDecoder header hook that rejects animated images and checks the size with
 * AvatarEditorViewModel.validateDimensions. It then asks the decoder to downscale so the longer
 * side is at most 1024 px.
 */
package cn.obdador.player;

import android.graphics.ImageDecoder;

public final class ScaledImageHeaderListener implements ImageDecoder.OnHeaderDecodedListener {
    public ScaledImageHeaderListener() {
    }

    @Override
    public final void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        if (info.isAnimated()) {
            throw new IllegalArgumentException("Choose a static image");
        }
        int width = info.getSize().getWidth();
        int height = info.getSize().getHeight();
        AvatarEditorViewModel.validateDimensions(width, height);

        // Limit the longer side to 1024 px
        float scale = Math.min(1f, 1024f / Math.max(width, height));

        SystemUtils.disableAllocator(decoder);
        decoder.setTargetSize(
                Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)));
    }
}
