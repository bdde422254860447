/*
 * A text-less Button that draws a light grey X over a circular press ripple, with a 44 dp minimum
 * touch area and display_close as its accessibility label; clicks run the given action through
 * RunnableClickListener.
 */
package cn.obdador.player;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.Button;

public final class CloseButton extends Button {
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CloseButton(BaseActivity base, Runnable action) {
        super(base);
        setText("");
        setContentDescription(base.getString(R.string.display_close));
        // The TextView and View minimum sizes are kept separately, so both are set to 44 dp.
        setMinWidth(PlayerAppUtils.dpToPx(base, 44f));
        setMinimumWidth(PlayerAppUtils.dpToPx(base, 44f));
        setMinHeight(PlayerAppUtils.dpToPx(base, 44f));
        setMinimumHeight(PlayerAppUtils.dpToPx(base, 44f));
        setPadding(0, 0, 0, 0);
        // With no state animator, tint or elevation, pressing shows only the ripple and no shadow.
        setStateListAnimator(null);
        setBackgroundTintList(null);
        setElevation(0f);
        ColorStateList ripple = ColorStateList.valueOf(0x22FFFFFF);
        GradientDrawable rippleMask = new GradientDrawable();
        rippleMask.setColor(Color.TRANSPARENT);
        // 22 dp is half the 44 dp minimum, so on a 44 dp square the mask is a circle; with null
        // content the ripple is all the background draws.
        rippleMask.setCornerRadius(PlayerAppUtils.dpToPx(base, 22f));
        setBackground(new RippleDrawable(ripple, rippleMask, null));

        setOnClickListener(new RunnableClickListener(action, 6));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = strokePaint;
        paint.setColor(0xFFE4E8EF);
        paint.setStrokeWidth(PlayerAppUtils.dpToPx(getContext(), 1.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        // Each arm reaches 5.5 dp from the centre on both axes, so at centre (22, 22) dp one
        // stroke runs from (16.5, 16.5) to (27.5, 27.5).
        float size = PlayerAppUtils.dpToPx(getContext(), 5.5f);
        canvas.drawLine(x - size, y - size, x + size, y + size, paint);
        canvas.drawLine(x + size, y - size, x - size, y + size, paint);
    }
}
