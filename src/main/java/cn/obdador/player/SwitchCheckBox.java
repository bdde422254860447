/*
 * Checkbox drawn as a switch for the display settings overlay. The stock button, tints, state
 * animator and elevation are removed, and a ripple over a rounded background gives touch feedback.
 * onDraw paints a track and thumb on top of the normal text drawing.
 */
package cn.obdador.player;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.widget.CheckBox;

public final class SwitchCheckBox extends CheckBox {
    public final DisplaySettingsOverlay overlay;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public SwitchCheckBox(DisplaySettingsOverlay player) {
        super(player.activity);
        this.overlay = player;
        setButtonDrawable(null);
        setButtonTintList(null);
        setBackgroundTintList(null);
        setStateListAnimator(null);
        setElevation(0f);
        setBackground(new RippleDrawable(ColorStateList.valueOf(0x18FFFFFF), player.activity.roundedBackground(0, 6), null));
    }

    // Draws a switch-style track and thumb at the end side of the box
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float switchWidth = this.overlay.activity.dp(36f);
        float switchHeight = this.overlay.activity.dp(20f);
        // In right-to-left layouts the switch sits 2 dp from the left edge, otherwise 2 dp from
        // the right, and it is centred vertically.
        float left = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                ? this.overlay.activity.dp(2f)
                : getWidth() - switchWidth - this.overlay.activity.dp(2f);
        float top = (getHeight() - switchHeight) / 2f;
        float radius = switchHeight / 2f;

        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(isChecked() ? 0xFF6A9DE4 : 0xFF4A535F);
        canvas.drawRoundRect(left, top, left + switchWidth, top + switchHeight, radius, radius, this.paint);

        this.paint.setColor(isChecked() ? 0xFFF6F9FF : 0xFFD9DFE7);
        // The thumb sits at the end of the track when checked in left-to-right. Comparing against
        // RTL mirrors this, so a checked switch in right-to-left puts the thumb at the left.
        float thumbX = isChecked() != (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                ? left + switchWidth - radius
                : left + radius;
        // Thumb radius is a fixed 7 dp, not tied to the 10 dp track radius.
        canvas.drawCircle(thumbX, top + radius, this.overlay.activity.dp(7f), this.paint);
    }

    @Override
    public void setChecked(boolean checked) {
        // Invalidating here makes the custom switch redraw after programmatic state changes as
        // well as taps.
        super.setChecked(checked);
        invalidate();
    }
}
