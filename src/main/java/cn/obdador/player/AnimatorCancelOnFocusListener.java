/*
 * Cancels the held ValueAnimator as soon as its window loses focus; regaining focus does nothing,
 * so nothing here restarts a cancelled animation.
 */
package cn.obdador.player;

import android.animation.ValueAnimator;
import android.view.ViewTreeObserver;

public final class AnimatorCancelOnFocusListener implements ViewTreeObserver.OnWindowFocusChangeListener {
    public final ValueAnimator animator;

    public AnimatorCancelOnFocusListener(ValueAnimator a) {
        this.animator = a;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            animator.cancel();
        }
    }
}
