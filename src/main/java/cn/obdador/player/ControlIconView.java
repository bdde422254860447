/*
 * Draws a small media-control icon, chosen by iconType, on a 24-unit grid scaled to the view, and
 * runs a supplied action on click. Shapes and colour are worked out again on every draw from
 * iconType and the enabled state.
 */
package cn.obdador.player;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.widget.Button;

/** 控制图标视图 */
/* 按类型绘制三角形、三角形加竖条、双竖条、左箭头及全屏相关的四角图标 */
public final class ControlIconView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int iconType;

    /**
     * The action is wrapped in a RunnableClickListener with kind 4 and runs on each click.
     */
    public ControlIconView(PlayerActivity activity, int iconType,
            String description, Runnable action) {
        super(activity);
        this.iconType = iconType;
        setContentDescription(description);
        setFocusable(true);
        setClickable(true);
        PlayerAppUtils.styleRippleView(this);
        setOnClickListener(new RunnableClickListener(action, 4));
    }

    @Override
    public final CharSequence getAccessibilityClassName() {
        // Reporting Button as the class lets accessibility services announce this view as a
        // button.
        return Button.class.getName();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int save = canvas.save();
        // The icon fills 52% of the shorter side, centred, and the 24-unit grid is scaled onto it.
        // A 100 × 60 view gives size 31.2, offset (34.4, 14.4) and scale 1.3.
        float size = Math.min(getWidth(), getHeight()) * 0.52f;
        canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
        canvas.scale(size / 24f, size / 24f);
        // Disabled icons are drawn in a dim grey instead of near-white.
        int fullscreenColor = isEnabled() ? 0xfff5f7fa : 0xff69727c;
        paint.setColor(fullscreenColor);
        // Fill is restored on every draw because the stroke branch below leaves the shared paint
        // in STROKE style.
        paint.setStyle(Paint.Style.FILL);
        // 0：三角形；2：三角形加竖条；1：双竖条；5：左箭头；3：向外的四角；其他：向内的四角
        boolean active = iconType == 0 || iconType == 2;
        if (active) {
            Path path = new Path();
            path.moveTo(6f, 3f);
            // With the bar (type 2), the tip stops at 17 so it clears the bar drawn from 18 to 21.
            path.lineTo(iconType == 2 ? 17f : 21f, 12f);
            path.lineTo(6f, 21f);
            path.close();
            canvas.drawPath(path, paint);
            if (iconType == 2) {
                canvas.drawRect(18f, 3f, 21f, 21f, paint);
            }
        } else if (iconType == 1) {
            canvas.drawRoundRect(5f, 3f, 10f, 21f, 1f, 1f, paint);
            canvas.drawRoundRect(14f, 3f, 19f, 21f, 1f, 1f, paint);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            Path frame = new Path();
            if (iconType == 5) {
                frame.moveTo(15f, 4f);
                frame.lineTo(7f, 12f);
                frame.lineTo(15f, 20f);
            } else if (iconType == 3) {
                frame.moveTo(3f, 9f);
                frame.lineTo(3f, 3f);
                frame.lineTo(9f, 3f);
                frame.moveTo(15f, 3f);
                frame.lineTo(21f, 3f);
                frame.lineTo(21f, 9f);
                frame.moveTo(21f, 15f);
                frame.lineTo(21f, 21f);
                frame.lineTo(15f, 21f);
                frame.moveTo(9f, 21f);
                frame.lineTo(3f, 21f);
                frame.lineTo(3f, 15f);
            } else {
                frame.moveTo(3f, 9f);
                frame.lineTo(9f, 9f);
                frame.lineTo(9f, 3f);
                frame.moveTo(15f, 3f);
                frame.lineTo(15f, 9f);
                frame.lineTo(21f, 9f);
                frame.moveTo(21f, 15f);
                frame.lineTo(15f, 15f);
                frame.lineTo(15f, 21f);
                frame.moveTo(9f, 21f);
                frame.lineTo(9f, 15f);
                frame.lineTo(3f, 15f);
            }
            canvas.drawPath(frame, paint);
        }
        // Restoring to the saved count undoes the translate and scale, so later drawing on this
        // canvas is unaffected.
        canvas.restoreToCount(save);
    }
}
