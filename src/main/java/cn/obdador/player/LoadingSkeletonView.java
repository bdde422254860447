/*
 * Draws a grid of rounded placeholder shapes for a loading list and pulses their alpha while the
 * view can be seen. updateAnimation is the single gate: it starts an endless reversing animator
 * when the view is attached, visible, focused and system animations are enabled, and otherwise
 * cancels the animator and restores full alpha. Attaching and detaching register and unregister a
 * content observer for the animator duration scale setting and a touch exploration listener. The
 * visibility and focus callbacks each re-run the gate.
 */
package cn.obdador.player;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

public final class LoadingSkeletonView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final TouchExplorationListener touchExplorationListener;
    public final AccessibilityManager accessibilityManager;
    /**
     * Its callbacks are removed on detach.
     */
    public final TaskRunnable pendingRunnable = new TaskRunnable(this, 3);
    public final ViewChangeObserver scaleObserver;
    public ValueAnimator animator;
    public final int placeholderColor;
    /**
     * Multiplier for the paint alpha in onDraw, so 1 gives 255; it is reset to 1 whenever the
     * animation stops.
     */
    public float alpha = 1f;
    public boolean observingScale;
    /**
     * Last aggregated visibility, combined in updateAnimation with the view's own visibility and
     * the window's visibility.
     */
    public boolean visible = true;

    public LoadingSkeletonView(MainActivity activity, boolean darkMode) {
        super(activity);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        touchExplorationListener = new TouchExplorationListener(this, 0);
        scaleObserver = new ViewChangeObserver(this, mainHandler, 0);
        placeholderColor = darkMode ? -14077640 : -1643536;
        accessibilityManager = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        setContentDescription("正在加载影片");
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    public final float dpToPx(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            getContext().getContentResolver().registerContentObserver(
                    Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
                    false, scaleObserver);
            // The flag records that registration succeeded, so detach unregisters only an observer
            // that was registered; a RuntimeException from registering is ignored and the view
            // goes on without the observer.
            observingScale = true;
        } catch (RuntimeException ignored) {
        }
        if (accessibilityManager != null)
            accessibilityManager.addTouchExplorationStateChangeListener(touchExplorationListener);
        updateAnimation();
    }

    @Override
    public final void onDetachedFromWindow() {
        removeCallbacks(pendingRunnable);
        // Cancelling and resetting alpha to 1 leaves the placeholders drawn at full strength after
        // detach.
        if (animator != null) {
            ValueAnimator current = animator;
            animator = null;
            current.cancel();
        }
        alpha = 1f;
        invalidate();
        if (observingScale) {
            getContext().getContentResolver().unregisterContentObserver(scaleObserver);
            observingScale = false;
        }
        if (accessibilityManager != null)
            accessibilityManager.removeTouchExplorationStateChangeListener(touchExplorationListener);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        visible = isVisible;
        updateAnimation();
    }

    @Override
    public final void onVisibilityChanged(View view, int visibility) {
        super.onVisibilityChanged(view, visibility);
        // The View constructor can call this before the field initializers have run,
        // so the paint may still be null here.
        if (paint != null) updateAnimation();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        updateAnimation();
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Same pre-initialization hazard as onVisibilityChanged().
        if (paint != null) updateAnimation();
    }

    public final void updateAnimation() {
        boolean active = isAttachedToWindow() && getVisibility() == VISIBLE
                && getWindowVisibility() == VISIBLE && visible && hasWindowFocus()
                && PlayerAppUtils.areAnimationsEnabled(getContext());
        if (active) {
            // A running animator is left alone, so repeated callbacks don't restart the pulse.
            if (animator != null) return;
            // Alpha runs from 0.65 to 1 and back, 1100 ms each way, without end.
            animator = ValueAnimator.ofFloat(0.65f, 1f);
            animator.setDuration(1100L);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.addUpdateListener(new AnimatorTargetUpdater(this, 1));
            animator.start();
        } else {
            if (animator != null) {
                ValueAnimator current = animator;
                animator = null;
                current.cancel();
            }
            alpha = 1f;
            invalidate();
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Configuration config = getResources().getConfiguration();
        // Two columns below a screen width of 600dp, four at or above it.
        int columns = config.screenWidthDp >= 600 ? 4 : 2;
        float top = dpToPx(7f);
        int placeholderCount;
        // If the height is no more than the 7dp top inset, nothing is drawn.
        if (getHeight() <= top) {
            placeholderCount = 0;
        } else {
            float height = getHeight() - dpToPx(7f);
            float itemHeight = dpToPx(72f)
                    + dpToPx(getResources().getConfiguration().screenWidthDp >= 600 ? 205f : 230f);
            // One row is added to cover a partly visible row, then the count is capped at six: a
            // 1000dp-high phone view gives 993/302 = 3, plus 1 = 4 rows, so 8 items, capped to 6.
            int rows = (int) (height / itemHeight) + 1;
            placeholderCount = rows * (getResources().getConfiguration().screenWidthDp >= 600 ? 4 : 2);
        }
        placeholderCount = Math.min(6, placeholderCount);
        // Each column gets an equal share of the width minus 16dp; each card starts at 15dp plus
        // its column offset and ends 14dp before its column's right edge.
        float itemWidth = (getWidth() - dpToPx(16f)) / (float) columns;
        paint.setColor(placeholderColor);
        paint.setAlpha(Math.round(alpha * 255f));
        for (int i = 0; i < placeholderCount; i++) {
            float left = dpToPx(15f) + (i % columns) * itemWidth;
            // Each row advances by the cover height plus 72dp, which leaves room for the two text
            // bars under the cover.
            float coverTop = dpToPx(7f) + (i / columns)
                    * (dpToPx(getResources().getConfiguration().screenWidthDp >= 600 ? 205f : 230f)
                    + dpToPx(72f));
            float right = left + itemWidth - dpToPx(14f);
            float coverBottom = coverTop
                    + dpToPx(getResources().getConfiguration().screenWidthDp >= 600 ? 205f : 230f);
            // Each item gets a cover with 12dp corners, a bar at 78% width from 11 to 24dp below
            // the cover, and a bar at 50% width from 33 to 42dp below it.
            canvas.drawRoundRect(left, coverTop, right, coverBottom, dpToPx(12f), dpToPx(12f), paint);
            float textTop = coverBottom + dpToPx(11f);
            canvas.drawRoundRect(left, textTop, left + (right - left) * 0.78f,
                    coverBottom + dpToPx(24f), dpToPx(4f), dpToPx(4f), paint);
            canvas.drawRoundRect(left, coverBottom + dpToPx(33f),
                    left + (right - left) * 0.50f, coverBottom + dpToPx(42f),
                    dpToPx(3f), dpToPx(3f), paint);
        }
    }
}
