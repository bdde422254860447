/*
 * Overlay view that paints a dark-to-clear gradient down from the top edge and a clear-to-dark
 * gradient up to the bottom edge, without taking touch, focus or accessibility.
 */
package cn.obdador.player;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

/**
 * A simple view that draws soft shadows at the top and bottom edges.
 */
public final class EdgeShadowView extends View {
    public final Paint topPaint = new Paint();
    public final Paint bottomPaint = new Paint();
    /**
     * Band heights are in pixels, and a value of zero or less skips that band. Shaders are rebuilt
     * only in updateGradients, which onSizeChanged calls.
     */
    public int topShadowHeight = 0;

    public int bottomShadowHeight = 0;

    public EdgeShadowView(PlayerActivity activity) {
        super(activity);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        setClickable(false);
        setFocusable(false);
    }

    public final void updateGradients() {
        if (bottomShadowHeight > 0) {
            // The bottom shader uses absolute y coordinates from the current height, so it has to
            // be rebuilt whenever the view is resized.
            bottomPaint.setShader(new LinearGradient(0, getHeight() - bottomShadowHeight,0, getHeight(),0x00000000,0xC9000000, Shader.TileMode.CLAMP));
        }
        if (topShadowHeight > 0) {
            topPaint.setShader(new LinearGradient(
                    0, 0, 0, topShadowHeight,
                    0xA8000000, 0x00000000, Shader.TileMode.CLAMP));

        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        updateGradients();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (topShadowHeight > 0) {
            // Each band is clamped to the view. For example, a 200 px top band in a 120 px tall
            // view draws only 120 px.
            canvas.drawRect(0, 0, getWidth(), Math.min(getHeight(), topShadowHeight), topPaint);
        }
        if (bottomShadowHeight > 0) {
            canvas.drawRect(0, Math.max(0, getHeight() - bottomShadowHeight), getWidth(),
                    getHeight(), bottomPaint);
        }
    }
}
