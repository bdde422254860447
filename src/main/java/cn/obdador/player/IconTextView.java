/*
 * Draws a dark rounded pill with an icon on the left and bold text to its right; show() sets the
 * icon and text and then makes the view visible. The icon is drawn on a 24-unit grid scaled to 26
 * dp, and the view is an accessibility live region, so text changes are announced politely.
 */
package cn.obdador.player;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

public final class IconTextView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public String text = "";
    public int iconType;
    public final float density;
    public final float textSize;

    public IconTextView(PlayerActivity activity) {
        super(activity);
        density = activity.getResources().getDisplayMetrics().density;
        // 16 sp in pixels, so the label follows the user's font scale.
        textSize = activity.getResources().getDisplayMetrics().scaledDensity * 16;
        setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
    }

    public final void show(String text, int iconType) {
        this.iconType = iconType;
        // Text and description change only when the string differs, but the view is still shown
        // and redrawn on every call, so a new iconType alone takes effect.
        if (!this.text.equals(text)) {
            this.text = text;
            setContentDescription(text);
        }
        setVisibility(View.VISIBLE);
        invalidate();
    }

    @Override
    public final void onDraw(Canvas c) {
        super.onDraw(c);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xE621272E);
        c.drawRoundRect(0, 0, getWidth(), getHeight(), 16 * density,
                16 * density, paint);
        c.save();
        float is = 26 * density;
        // The icon box starts 22 dp from the left and is centred vertically; scaling by 26 dp / 24
        // lets the paths below use 0..24 units, including the 1.8 stroke width.
        c.translate(22 * density, (getHeight() - is) / 2F);
        float s = is / 24F;
        c.scale(s, s);
        paint.setColor(0xFFF5F7FA);
        paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        if (iconType == 0) {
            c.drawCircle(12, 12, 4, paint);
            // Eight rays, one every 45 degrees, each running from radius 7 to radius 10 around the
            // 4-unit circle.
            for (int i = 0; i < 8; i++) {
                double angle = i * Math.PI / 4;
                c.drawLine(12 + (float) Math.cos(angle) * 7, 12 + (float) Math.sin(angle) * 7,
                        12 + (float) Math.cos(angle) * 10, 12 + (float) Math.sin(angle) * 10, paint);
            }
        } else if (iconType == 1) {
            Path speaker = new Path();
            speaker.moveTo(3, 9);
            speaker.lineTo(7, 9);
            speaker.lineTo(12, 5);
            speaker.lineTo(12, 19);
            speaker.lineTo(7, 15);
            speaker.lineTo(3, 15);
            speaker.close();
            c.drawPath(speaker, paint);
            c.drawArc(10, 7, 20, 17, -55, 110, false, paint);
            c.drawArc(8, 3, 25, 21, -55, 110, false, paint);
        } else {
            paint.setStyle(Paint.Style.FILL);
            Path ff = new Path();
            ff.moveTo(2, 5);
            ff.lineTo(12, 12);
            ff.lineTo(2, 19);
            ff.close();
            ff.moveTo(12, 5);
            ff.lineTo(22, 12);
            ff.lineTo(12, 19);
            ff.close();
            c.drawPath(ff, paint);
        }
        c.restore();
        // restore undoes the scale but not the paint settings, so style and colour are set again
        // for the text.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFF5F7FA);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // Centres the text vertically; ascent is negative, so a height of 100 with ascent -30 and
        // descent 8 gives a baseline at (100 + 30 - 8) / 2 = 61.
        float y = (getHeight() - paint.ascent() - paint.descent()) / 2F;
        c.drawText(text, 61 * density, y, paint);
    }
}
