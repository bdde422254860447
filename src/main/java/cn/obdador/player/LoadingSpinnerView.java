/*
 * Every lifecycle and visibility callback funnels into updateAnimation, which owns the single
 * ValueAnimator: it builds one when every condition holds and cancels it as soon as any fails. On
 * attach the view registers a content observer on the animator duration scale setting and a
 * touch-exploration listener; on detach it removes both. onDraw paints a 270-degree arc whose
 * start angle follows progress.
 */
package cn.obdador.player;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.LinearInterpolator;

/**
 * A rotating arc in one colour. It turns only while running is set and the view is attached,
 * visible, focused and system animations are enabled.
 */
public final class LoadingSpinnerView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF arcBounds = new RectF();
    public final TouchExplorationListener touchExplorationListener;
    public final AccessibilityManager accessibilityManager;
    public final TaskRunnable pendingRunnable = new TaskRunnable(this, 5);
    public final ViewChangeObserver scaleObserver;
    /**
     * Non-null only while spinning; updateAnimation creates it and stopAnimator clears it.
     */
    public ValueAnimator animator;
    /**
     * Fraction of a turn; onDraw maps 0 to a start angle of -90 degrees (top) and 0.5 to 90
     * degrees (bottom).
     */
    public float progress;
    public boolean running;
    /**
     * Set only when registration succeeded, so detach never unregisters an observer that was never
     * registered.
     */
    public boolean observingScale;
    /**
     * Last value from onVisibilityAggregated; it starts true, so no aggregation call is needed
     * before the first start.
     */
    public boolean visible = true;

    public LoadingSpinnerView(BaseActivity activity, int color) {
        super(activity);
        touchExplorationListener = new TouchExplorationListener(this, 1);
        scaleObserver = new ViewChangeObserver(this, new Handler(Looper.getMainLooper()), 1);
        accessibilityManager = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A failed registration is swallowed, so attach still finishes and the spinner can run
        // without the observer.
        try {
            getContext().getContentResolver().registerContentObserver(
                    Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
                    false, scaleObserver);
            observingScale = true;
        } catch (RuntimeException ignored) {
        }
        if (accessibilityManager != null)
            accessibilityManager.addTouchExplorationStateChangeListener(touchExplorationListener);
        updateAnimation();
    }

    @Override
    public final void onDetachedFromWindow() {
        // A posted pendingRunnable is dropped here, so it cannot run on a detached view.
        removeCallbacks(pendingRunnable);
        stopAnimator();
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
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        updateAnimation();
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // The View constructor can call this before the field initializers have run.
        if (paint != null) updateAnimation();
    }

    public final void updateAnimation() {
        boolean active = running && isAttachedToWindow() && getVisibility() == VISIBLE
                && getWindowVisibility() == VISIBLE && visible && hasWindowFocus()
                && PlayerAppUtils.areAnimationsEnabled(getContext());
        if (!active) {
            stopAnimator();
            return;
        }
        // An existing animator is kept rather than rebuilt, so repeated calls while active do not
        // restart the turn.
        if (animator != null) return;
        // One turn every 900 ms, repeated until stopped.
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(900L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new AnimatorTargetUpdater(this, 0));
        animator.start();
    }

    public final void stopAnimator() {
        ValueAnimator current = animator;
        // The field is cleared before cancel, so the view never keeps a reference to a cancelled
        // animator.
        animator = null;
        if (current != null) current.cancel();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is 2.5 dp; at density 2 it is 5 px, and a 48 px view gets bounds from 5 to
        // 43, keeping the round caps inside the view.
        float stroke = 2.5f * getResources().getDisplayMetrics().density;
        paint.setStrokeWidth(stroke);
        arcBounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        // Android measures angles clockwise from three o'clock, so -90 is the top; the 270-degree
        // sweep leaves a 90-degree gap that turns with progress.
        canvas.drawArc(arcBounds, progress * 360f - 90f, 270f, false, paint);
    }
}
