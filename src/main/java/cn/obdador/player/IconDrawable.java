/*
 * Draws small icons in one of two modes that share the same fields. In mode 0, content is an icon
 * name and paintOrPath a stroke Paint; the icon is drawn on a 24-unit grid scaled to the bounds.
 * In mode 1, content is another Drawable and paintOrPath a circle Path used to clip it. Because
 * the casts depend on mode, each override branches on it. In mode 1 the circle is built at the
 * origin and only moved to the bounds' centre in onBoundsChange, so bounds must be set before
 * drawing.
 */
package cn.obdador.player;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class IconDrawable extends Drawable {
    public final int mode;
    public final Object content;
    public final Object paintOrPath;

    /**
     * Clipping mode: a circle of radius diameter/2 centred at (0,0), moved into place later by
     * onBoundsChange.
     */
    public IconDrawable(Drawable drawable, float diameter) {
        super();
        this.mode = 1;
        this.content = drawable;
        final Path paintOrPath = new Path();
        paintOrPath.addCircle(0.0f, 0.0f, diameter / 2.0f, Path.Direction.CW);
        this.paintOrPath = paintOrPath;
    }

    /**
     * Stroke mode: the width of 1.8 is in grid units, because draw scales the canvas; with 48x48
     * bounds the scale is 2, so strokes are 3.6 px wide.
     */
    public IconDrawable(final String content, final int color) {
        super();
        this.mode = 0;
        this.paintOrPath = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.content = content;
        ((Paint)this.paintOrPath).setColor(color);
        ((Paint)this.paintOrPath).setStrokeWidth(1.8f);
        ((Paint)this.paintOrPath).setStyle(Paint.Style.STROKE);
        ((Paint)this.paintOrPath).setStrokeCap(Paint.Cap.ROUND);
        ((Paint)this.paintOrPath).setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public final void draw(final Canvas canvas) {
        switch (this.mode) {
            case 0: {
                // Paired with the restore after the switch, so the translate and scale don't leak
                // to the caller's canvas.
                canvas.save();
                canvas.translate(this.getBounds().left, this.getBounds().top);
                // Icons are drawn on a 24x24 grid scaled to the bounds
                canvas.scale(this.getBounds().width() / 24.0f, this.getBounds().height() / 24.0f);
                // A fresh Path on every draw, shared by whichever icon branch runs.
                final Path path = new Path();
                final Paint paint = (Paint)this.paintOrPath;
                // Unknown names fall to the default case, a plain circle of radius 8.
                switch ((String)this.content) {
                    case "history": {
                        canvas.drawCircle(12.0f, 12.0f, 9.0f, paint);
                        canvas.drawLine(12.0f, 6.0f, 12.0f, 12.0f, paint);
                        canvas.drawLine(12.0f, 12.0f, 16.0f, 14.0f, paint);
                        break;
                    }
                    case "sun": {
                        canvas.drawCircle(12.0f, 12.0f, 4.0f, paint);
                        for (int i = 0; i < 8; ++i) {
                            // Eight rays at 45-degree steps, from radius 7 to 10; for i = 2 the
                            // angle is pi/2, giving a line from (12,19) to (12,22).
                            final double angle = i * 3.141592653589793 / 4.0;
                            canvas.drawLine(12.0f + (float)Math.cos(angle) * 7.0f, 12.0f + (float)Math.sin(angle) * 7.0f, 12.0f + (float)Math.cos(angle) * 10.0f, 12.0f + (float)Math.sin(angle) * 10.0f, paint);
                        }
                        break;
                    }
                    case "moon": {
                        path.moveTo(18.0f, 3.0f);
                        // The third curve ends back at (18,3), so the crescent closes without
                        // close().
                        path.cubicTo(9.0f, -1.0f, 0.0f, 9.0f, 6.0f, 17.0f);
                        path.cubicTo(10.0f, 23.0f, 20.0f, 21.0f, 22.0f, 14.0f);
                        path.cubicTo(11.0f, 18.0f, 8.0f, 8.0f, 18.0f, 3.0f);
                        canvas.drawPath(path, paint);
                        break;
                    }
                    case "chevron": {
                        path.moveTo(9.0f, 5.0f);
                        path.lineTo(16.0f, 12.0f);
                        path.lineTo(9.0f, 19.0f);
                        canvas.drawPath(path, paint);
                        break;
                    }
                    case "back": {
                        path.moveTo(15.0f, 5.0f);
                        path.lineTo(8.0f, 12.0f);
                        path.lineTo(15.0f, 19.0f);
                        canvas.drawPath(path, paint);
                        break;
                    }
                    case "search": {
                        canvas.drawCircle(10.5f, 10.5f, 6.5f, paint);
                        canvas.drawLine(15.5f, 15.5f, 21.0f, 21.0f, paint);
                        break;
                    }
                    // Both names share one glyph: a down arrow into an open tray.
                    case "import":
                    case "download": {
                        path.moveTo(12.0f, 3.0f);
                        path.lineTo(12.0f, 15.0f);
                        path.moveTo(7.0f, 10.0f);
                        path.lineTo(12.0f, 15.0f);
                        path.lineTo(17.0f, 10.0f);
                        path.moveTo(4.0f, 15.0f);
                        path.lineTo(4.0f, 21.0f);
                        path.lineTo(20.0f, 21.0f);
                        path.lineTo(20.0f, 15.0f);
                        canvas.drawPath(path, paint);
                        break;
                    }
                    case "logout": {
                        path.moveTo(11.0f, 4.0f);
                        path.lineTo(4.0f, 4.0f);
                        path.lineTo(4.0f, 20.0f);
                        path.lineTo(11.0f, 20.0f);
                        path.moveTo(9.0f, 12.0f);
                        path.lineTo(22.0f, 12.0f);
                        path.moveTo(17.0f, 7.0f);
                        path.lineTo(22.0f, 12.0f);
                        path.lineTo(17.0f, 17.0f);
                        canvas.drawPath(path, paint);
                        break;
                    }
                    case "device": {
                        canvas.drawRoundRect(6.0f, 2.0f, 18.0f, 22.0f, 2.5f, 2.5f, paint);
                        canvas.drawLine(10.0f, 5.0f, 14.0f, 5.0f, paint);
                        canvas.drawLine(10.0f, 19.0f, 14.0f, 19.0f, paint);
                        break;
                    }
                    case "home": {
                        canvas.drawRoundRect(3.0f, 4.0f, 21.0f, 20.0f, 3.0f, 3.0f, paint);
                        path.moveTo(10.0f, 8.0f);
                        path.lineTo(16.0f, 12.0f);
                        path.lineTo(10.0f, 16.0f);
                        path.close();
                        canvas.drawPath(path, paint);
                        break;
                    }
                    case "mail": {
                        canvas.drawRoundRect(3.0f, 5.0f, 21.0f, 19.0f, 3.0f, 3.0f, paint);
                        path.moveTo(4.0f, 7.0f);
                        path.lineTo(12.0f, 13.0f);
                        path.lineTo(20.0f, 7.0f);
                        canvas.drawPath(path, paint);
                        break;
                    }
                    case "update": {
                        // Android measures arcs clockwise from 3 o'clock; starting at 45 and
                        // sweeping 285 degrees leaves a 75-degree gap near the top right, where
                        // the arrowhead is drawn.
                        canvas.drawArc(3.0f, 3.0f, 21.0f, 21.0f, 45.0f, 285.0f, false, paint);
                        path.moveTo(20.0f, 3.0f);
                        path.lineTo(20.0f, 9.0f);
                        path.lineTo(14.0f, 9.0f);
                        path.moveTo(12.0f, 17.0f);
                        path.lineTo(12.0f, 8.0f);
                        path.moveTo(8.0f, 12.0f);
                        path.lineTo(12.0f, 8.0f);
                        path.lineTo(16.0f, 12.0f);
                        canvas.drawPath(path, paint);
                        break;
                    }
                    case "edit": {
                        path.moveTo(5.0f, 15.0f);
                        path.lineTo(16.0f, 4.0f);
                        path.cubicTo(18.0f, 2.0f, 22.0f, 6.0f, 20.0f, 8.0f);
                        path.lineTo(9.0f, 19.0f);
                        path.lineTo(4.0f, 20.0f);
                        path.close();
                        canvas.drawPath(path, paint);
                        canvas.drawLine(14.0f, 6.0f, 18.0f, 10.0f, paint);
                        break;
                    }
                    case "heart": {
                        path.moveTo(12.0f, 20.0f);
                        path.cubicTo(2.0f, 14.0f, 1.0f, 8.0f, 5.0f, 5.0f);
                        path.cubicTo(8.0f, 3.0f, 11.0f, 5.0f, 12.0f, 7.0f);
                        path.cubicTo(13.0f, 5.0f, 16.0f, 3.0f, 19.0f, 5.0f);
                        path.cubicTo(23.0f, 8.0f, 22.0f, 14.0f, 12.0f, 20.0f);
                        canvas.drawPath(path, paint);
                        break;
                    }
                    case "globe": {
                        canvas.drawCircle(12.0f, 12.0f, 9.0f, paint);
                        canvas.drawOval(8.0f, 3.0f, 16.0f, 21.0f, paint);
                        canvas.drawLine(3.0f, 12.0f, 21.0f, 12.0f, paint);
                        break;
                    }
                    case "info": {
                        canvas.drawCircle(12.0f, 12.0f, 9.0f, paint);
                        // With round caps, a point draws as a dot one stroke wide.
                        canvas.drawPoint(12.0f, 7.0f, paint);
                        canvas.drawLine(12.0f, 11.0f, 12.0f, 17.0f, paint);
                        break;
                    }
                    case "link": {
                        canvas.save();
                        // The nested save and restore limit the -40 degree rotation about the
                        // centre to the two link shapes.
                        canvas.rotate(-40.0f, 12.0f, 12.0f);
                        canvas.drawRoundRect(2.0f, 8.0f, 13.0f, 16.0f, 4.0f, 4.0f, paint);
                        canvas.drawRoundRect(11.0f, 8.0f, 22.0f, 16.0f, 4.0f, 4.0f, paint);
                        canvas.restore();
                        break;
                    }
                    case "shield": {
                        path.moveTo(12.0f, 2.0f);
                        path.lineTo(20.0f, 5.0f);
                        path.lineTo(20.0f, 12.0f);
                        path.cubicTo(20.0f, 17.0f, 15.0f, 21.0f, 12.0f, 22.0f);
                        path.cubicTo(9.0f, 21.0f, 4.0f, 17.0f, 4.0f, 12.0f);
                        path.lineTo(4.0f, 5.0f);
                        path.close();
                        canvas.drawPath(path, paint);
                        // The path is reset so the check mark is drawn as a separate open stroke
                        // inside the shield.
                        path.reset();
                        path.moveTo(8.0f, 12.0f);
                        path.lineTo(11.0f, 15.0f);
                        path.lineTo(16.0f, 9.0f);
                        canvas.drawPath(path, paint);
                        break;
                    }
                    case "user": {
                        canvas.drawCircle(12.0f, 8.0f, 4.0f, paint);
                        canvas.drawArc(4.0f, 14.0f, 20.0f, 25.0f, 185.0f, 170.0f, false, paint);
                        break;
                    }
                    case "filter": {
                        canvas.drawLine(4.0f, 6.0f, 20.0f, 6.0f, paint);
                        canvas.drawLine(7.0f, 12.0f, 17.0f, 12.0f, paint);
                        canvas.drawLine(10.0f, 18.0f, 14.0f, 18.0f, paint);
                        break;
                    }
                    case "settings": {
                        canvas.drawCircle(12.0f, 12.0f, 3.4f, paint);
                        // Eight teeth from radius 7 to 9.5 around the ring drawn after the loop,
                        // with a hub of radius 3.4.
                        for (int i = 0; i < 8; ++i) {
                            final double angle = i * 3.141592653589793 / 4.0;
                            final float cos = (float)Math.cos(angle);
                            final float sin = (float)Math.sin(angle);
                            canvas.drawLine(cos * 7.0f + 12.0f, sin * 7.0f + 12.0f, cos * 9.5f + 12.0f, sin * 9.5f + 12.0f, paint);
                        }
                        canvas.drawCircle(12.0f, 12.0f, 7.0f, paint);
                        break;
                    }
                    default: {
                        canvas.drawCircle(12.0f, 12.0f, 8.0f, paint);
                        break;
                    }
                }
                canvas.restore();
                break;
            }
            default: {
                canvas.save();
                // Clips the wrapped drawable to the circle that onBoundsChange placed.
                canvas.clipPath((Path)this.paintOrPath);
                ((Drawable)this.content).draw(canvas);
                canvas.restore();
            }
        }
    }

    @Override
    public final int getOpacity() {
        switch (this.mode) {
            default: {
                // Stroked icons leave transparent gaps.
                return PixelFormat.TRANSLUCENT;
            }
            case 1: {
                // The corners outside the circle clip are transparent.
                return PixelFormat.TRANSLUCENT;
            }
        }
    }

    @Override
    public void onBoundsChange(final Rect rect) {
        switch (this.mode) {
            default: {
                super.onBoundsChange(rect);
                break;
            }
            case 1: {
                // The wrapped drawable fills the same bounds, and the circle path is moved by the
                // gap between its current centre and the new bounds' centre. Bounds (0,0,100,100)
                // shift the origin circle by (50,50); later bounds (10,10,110,110) shift it by a
                // further (10,10).
                super.onBoundsChange(rect);
                ((Drawable)this.content).setBounds(rect);
                final RectF circle = new RectF();
                ((Path)this.paintOrPath).computeBounds(circle, true);
                ((Path)this.paintOrPath).offset(rect.exactCenterX() - circle.centerX(), rect.exactCenterY() - circle.centerY());
                break;
            }
        }
    }

    @Override
    public final void setAlpha(final int alpha) {
        switch (this.mode) {
            case 0: {
                ((Paint)this.paintOrPath).setAlpha(alpha);
                this.invalidateSelf();
                break;
            }
            default: {
                ((Drawable)this.content).setAlpha(alpha);
            }
        }
    }

    @Override
    public final void setColorFilter(final ColorFilter colorFilter) {
        switch (this.mode) {
            case 0: {
                ((Paint)this.paintOrPath).setColorFilter(colorFilter);
                this.invalidateSelf();
                break;
            }
            default: {
                ((Drawable)this.content).setColorFilter(colorFilter);
            }
        }
    }
}
