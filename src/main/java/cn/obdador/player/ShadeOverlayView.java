/*
 * View that fills its bounds with a horizontal gradient in landscape fullscreen and with a flat
 * translucent colour otherwise. The paint is rebuilt on every size change, because the gradient's
 * end point depends on the width.
 */
package cn.obdador.player;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

public final class ShadeOverlayView extends View {
    /**
     * Read only in update(), so setting it repaints nothing until update() is called.
     */
    public boolean fullscreen;

    public final Paint paint = new Paint();

    public ShadeOverlayView(PlayerActivity context) {
        super(context);
    }

    public final void update() {
        // Horizontal gradient in landscape, otherwise a flat translucent scrim.
        if (this.fullscreen && getWidth() > getHeight()) {
            // Alpha is set to 255 so that only the gradient colours decide transparency.
            this.paint.setAlpha(255);
            this.paint.setShader(new LinearGradient(0.0f, 0.0f, getWidth(), 0.0f, new int[]{1053206, 1053206, -955248106, -183496170}, new float[]{0.0f, 0.28f, 0.62f, 1.0f}, Shader.TileMode.CLAMP));
        } else {
            this.paint.setShader(null);
            this.paint.setColor(805306368);
        }
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0.0f, 0.0f, getWidth(), getHeight(), this.paint);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        update();
    }
}
