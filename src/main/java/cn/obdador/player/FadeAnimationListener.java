/*
 * Applies each animation frame's value as a view's alpha, and stops the fade once the view can no
 * longer be seen. The two branches read target and view differently: mode 0 expects an ImageView
 * and the ValueAnimator to cancel, and any other mode expects a StartupController and its
 * container. The animated value must be a Float.
 */
package cn.obdador.player;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public final class FadeAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final Object target;
    public final int mode;
    public final Object view;

    public FadeAnimationListener(Object target, Object view, int mode) {
        this.mode = mode;
        this.target = target;
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        switch (this.mode) {
            case 0: {
                ImageView imageView = (ImageView) this.target;
                ValueAnimator fadeAnimator = (ValueAnimator) this.view;
                // Alpha is set only while the image is attached, shown and in a visible window;
                // otherwise the animator is cancelled so no more frames arrive.
                if (imageView.isAttachedToWindow() && imageView.isShown() && imageView.getWindowVisibility() == 0) {
                    imageView.setAlpha(((Float) animator.getAnimatedValue()).floatValue());
                    return;
                } else {
                    fadeAnimator.cancel();
                    return;
                }
            }
            default: {
                StartupController startupController = (StartupController) this.target;
                View container = (ViewGroup) this.view;
                // The startup fade ends early if it has already finished, the container is
                // detached or hidden, or system animations are off. finished is set and source
                // cleared before reset runs.
                if (startupController.finished || !container.isAttachedToWindow() || container.getWindowVisibility() != 0 || !PlayerAppUtils.areAnimationsEnabled((MainActivity) startupController.activity)) {
                    startupController.finished = true;
                    startupController.source = null;
                    startupController.reset();
                    return;
                } else {
                    container.setAlpha(((Float) animator.getAnimatedValue()).floatValue());
                    return;
                }
            }
        }
    }
}
