/*
 * Custom view drawing a status panel for the player, with a background round rect, a 24-unit
 * vector icon picked by state, and a bold label. update stores the state and label, makes the view
 * visible and schedules a redraw. onDraw reads those fields every time, so update must be called
 * to change what is shown.
 */
package app.download;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

import cn.obdador.player.PlayerActivity;

/** Player status overlay: a rounded panel with a vector icon and a label. */
public final class StatusOverlayView extends View {
    /**
     * A single Paint is reused for background, icon and text, so onDraw resets style and colour
     * before each part.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float density;
    public final float textSize;
    /**
     * 0 draws the ray icon, 1 the speaker and any other value the double triangle.
     */
    public int state;
    public String label = "";

    public StatusOverlayView(PlayerActivity psa) {
        super(psa);
        density = psa.getResources().getDisplayMetrics().density;
        // Label text follows the system font scale; icon sizes use density.
        textSize = 16.0f * psa.getResources().getDisplayMetrics().scaledDensity;
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    }

    public final void update(String message, int newState) {
        state = newState;
        // The content description changes only when the text does, so the polite live region
        // announces new text rather than every update call.
        if (!label.equals(message)) {
            label = message;
            setContentDescription(message);
        }
        setVisibility(View.VISIBLE);
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xE621272E);
        // The background fills the whole view with 16 dp corner radii.
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), 16f * density, 16f * density, paint);

        canvas.save();
        float iconSize = 26f * density;
        // The icon box is 26 dp, inset 22 dp from the left and centred vertically. For example, a
        // 100 px view at density 2 has a 52 px icon and a top offset of 24 px.
        canvas.translate(22f * density, (getHeight() - iconSize) / 2f);
        // Scaling by iconSize / 24 lets the paths use 0–24 icon units. The stroke width set below
        // is also in those units, so 1.8 becomes about 3.9 px at density 2.
        canvas.scale(iconSize / 24f, iconSize / 24f);
        paint.setColor(0xFFF5F7FA);
        paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        if (state == 0) {
            // Circle with eight rays.
            canvas.drawCircle(12f, 12f, 4f, paint);
            // Eight rays are spaced every 45 degrees (PI * i / 4), each running from radius 7 to
            // radius 10 outside the radius-4 circle.
            for (int i = 0; i < 8; i++) {
                double radians = Math.PI * i / 4;
                canvas.drawLine(12f + 7f * (float) Math.cos(radians), 12f + 7f * (float) Math.sin(radians),
                        12f + 10f * (float) Math.cos(radians), 12f + 10f * (float) Math.sin(radians), paint);
            }
        } else if (state == 1) {
            // Speaker with outgoing waves.
            Path speaker = new Path();
            speaker.moveTo(3f, 9f);
            speaker.lineTo(7f, 9f);
            speaker.lineTo(12f, 5f);
            speaker.lineTo(12f, 19f);
            speaker.lineTo(7f, 15f);
            speaker.lineTo(3f, 15f);
            speaker.close();
            canvas.drawPath(speaker, paint);
            // Both arcs sweep 110 degrees centred on the right-pointing direction, from -55 to +55
            // degrees, with the second arc larger.
            canvas.drawArc(10f, 7f, 20f, 17f, -55f, 110f, false, paint);
            canvas.drawArc(8f, 3f, 25f, 21f, -55f, 110f, false, paint);
        } else {
            // Two filled triangles.
            paint.setStyle(Paint.Style.FILL);
            Path play = new Path();
            play.moveTo(2f, 5f);
            play.lineTo(12f, 12f);
            play.lineTo(2f, 19f);
            play.close();
            play.moveTo(12f, 5f);
            play.lineTo(22f, 12f);
            play.lineTo(12f, 19f);
            play.close();
            canvas.drawPath(play, paint);
        }
        // Restoring the canvas before the text keeps the label from being scaled or shifted by the
        // icon transform.
        canvas.restore();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFF5F7FA);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // ascent is negative, so this centres the text vertically. For example, height 100, ascent
        // -30 and descent 8 give a baseline of (100 + 30 - 8) / 2 = 61.
        float baseline = (getHeight() - paint.ascent() - paint.descent()) / 2f;
        // The label starts at 61 dp, past the icon, which ends at 22 + 26 = 48 dp.
        canvas.drawText(label, 61f * density, baseline, paint);
    }
}
