/*
 * Clickable, focusable view that draws a player control icon as vector shapes in a 24-unit design
 * box, with the shape picked by iconType and the color by the enabled state. The constructor sets
 * the accessibility description, a translucent white ripple background and a click listener built
 * from the given Runnable.
 */
package app.download;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.RippleDrawable;
import android.view.View;

import cn.obdador.player.PlayerActivity;

public final class PlayerControlIcon extends View {
    private static final int FILLED_COLOR = 0xFFF5F7FA;
    private static final int DISABLED_COLOR = 0xFF69727C;
    private static final int RIPPLE_COLOR = 0x33FFFFFF;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Read on every draw: 0 is a full triangle, 1 two bars, 2 a shorter triangle with a bar at the
     * right edge, 3 four outward corner brackets, 5 a left-pointing chevron, and any other value
     * four inward brackets.
     */
    public int iconType;

    public PlayerControlIcon(PlayerActivity activity, int iconType, String contentDescription, Runnable runnable) {
        super(activity);
        this.iconType = iconType;
        setContentDescription(contentDescription);
        setFocusable(true);
        setClickable(true);
        setBackground(new RippleDrawable(ColorStateList.valueOf(RIPPLE_COLOR), null, null));
        setOnClickListener(new ActionClickListener2(runnable, 4));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // The icon takes 52% of the smaller side and is centered; for a 100x80 view, size is 41.6,
        // the offset is (29.2, 19.2) and each design unit becomes about 1.73 pixels.
        float size = Math.min(getWidth(), getHeight()) * 0.52f;
        canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
        float scale = size / 24f;
        canvas.scale(scale, scale);
        // The paint is a shared field and the stroke branch below switches it to STROKE, so the
        // fill style is set again at the start of every draw.
        paint.setColor(isEnabled() ? FILLED_COLOR : DISABLED_COLOR);
        paint.setStyle(Paint.Style.FILL);
        if (iconType == 0 || iconType == 2) {
            android.graphics.Path triangle = new android.graphics.Path();
            triangle.moveTo(6f, 3f);
            // Type 2 stops the tip at x=17 so the bar drawn from x=18 to 21 stays separate.
            triangle.lineTo(iconType == 2 ? 17f : 21f, 12f);
            triangle.lineTo(6f, 21f);
            triangle.close();
            canvas.drawPath(triangle, paint);
            if (iconType == 2) canvas.drawRect(18f, 3f, 21f, 21f, paint);
        } else if (iconType == 1) {
            canvas.drawRoundRect(5f, 3f, 10f, 21f, 1f, 1f, paint);
            canvas.drawRoundRect(14f, 3f, 19f, 21f, 1f, 1f, paint);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            android.graphics.Path path = new android.graphics.Path();
            if (iconType == 5) {
                path.moveTo(15f, 4f);
                path.lineTo(7f, 12f);
                path.lineTo(15f, 20f);
            } else if (iconType == 3) {
                path.moveTo(3f, 9f);
                path.lineTo(3f, 3f);
                path.lineTo(9f, 3f);
                path.moveTo(15f, 3f);
                path.lineTo(21f, 3f);
                path.lineTo(21f, 9f);
                path.moveTo(21f, 15f);
                path.lineTo(21f, 21f);
                path.lineTo(15f, 21f);
                path.moveTo(9f, 21f);
                path.lineTo(3f, 21f);
                path.lineTo(3f, 15f);
            } else {
                path.moveTo(3f, 9f);
                path.lineTo(9f, 9f);
                path.lineTo(9f, 3f);
                path.moveTo(15f, 3f);
                path.lineTo(15f, 9f);
                path.lineTo(21f, 9f);
                path.moveTo(21f, 15f);
                path.lineTo(15f, 15f);
                path.lineTo(15f, 21f);
                path.moveTo(9f, 21f);
                path.lineTo(9f, 15f);
                path.lineTo(3f, 15f);
            }
            canvas.drawPath(path, paint);
        }
        // restore undoes the translate and scale so later drawing on this canvas is unaffected.
        canvas.restore();
    }
}
