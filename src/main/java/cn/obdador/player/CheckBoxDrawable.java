/*
 * Draws a small outlined icon in a colour chosen by darkMode. The icon is a rounded rectangle
 * holding either a short vertical bar with a dot (showDot) or a zigzag line, all scaled from the
 * smaller side of the bounds.
 */
package cn.obdador.player;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class CheckBoxDrawable extends Drawable {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final int color;
    public final boolean showDot;

    public CheckBoxDrawable(boolean darkMode, boolean showDot) {
        this.color = darkMode ? -12168868 : -3879207;
        this.showDot = showDot;
    }

    @Override
    public final int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT; only strokes are painted, so the rest of the bounds stays
        // transparent.
        return -3;
    }

    @Override
    public final void draw(Canvas canvas) {
        float fi, fj, fk;
        Rect bounds = getBounds();
        // The unit l is 22% of the smaller bound side. For 100×60 bounds, l = 13.2, which gives a
        // 13.2×10.56 box with corner radius 1.056 and a stroke width of max(1, 0.66) = 1.
        float l = (float)Math.min(bounds.width(), bounds.height()) * 0.22F;
        float x = bounds.exactCenterX();
        float y = bounds.exactCenterY();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke width never drops below 1 px, so very small bounds still draw a visible
        // outline.
        paint.setStrokeWidth(Math.max(1.0F, l / 20.0F));
        fi = l / 2.0F;
        fj = l * 0.4F;
        fk = l * 0.08F;
        canvas.drawRoundRect(x - fi, y - fj, x + fi, y + fj, fk, fk, paint);
        if (showDot) {
            canvas.drawLine(x, y - l * 0.2F, x, y + l * 0.06F, paint);
            canvas.drawPoint(x, y + l * 0.22F, paint);
        } else {
            Path path = new Path();
            path.moveTo(x - fj, y + l * 0.25F);
            path.lineTo(x - l * 0.1F, y - l * 0.06F);
            path.lineTo(x + fk, y + l * 0.1F);
            path.lineTo(x + l * 0.23F, y - l * 0.04F);
            path.lineTo(x + fj, y + l * 0.25F);
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public final void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }
}
