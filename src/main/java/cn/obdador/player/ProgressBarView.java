/*
 * Draws a flat progress bar in three layers: a full-width background, then the buffered portion,
 * then the played portion on top. Each bar's width is its value divided by total. Callers set
 * total, played and buffered directly and must invalidate the view to see the change. The view is
 * excluded from accessibility.
 */
package cn.obdador.player;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** 自绘双层进度条，不参与无障碍焦点。 */
public final class ProgressBarView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public long total;
    public long played;
    public long buffered;

    public ProgressBarView(PlayerActivity activity) {
        super(activity);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = this.paint;
        paint.setColor(0xFF30363D);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        // With total at 0 or below, only the background is drawn, which also avoids dividing by
        // zero.
        if (total <= 0) return;
        paint.setColor(0xFFAEB6BF);
        // Fractions are capped at 1, so buffered 90 s against a total of 60 s still draws exactly
        // full width.
        canvas.drawRect(0, 0, getWidth() * Math.min(1f, (float) buffered / (float) total), getHeight(), paint);
        paint.setColor(0xFF4B8FE8);
        canvas.drawRect(0, 0, getWidth() * Math.min(1f, (float) played / (float) total), getHeight(), paint);
    }
}
