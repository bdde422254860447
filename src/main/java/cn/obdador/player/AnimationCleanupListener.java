/*
 * Undoes an ImageView animation's side effects when its animator ends. The view's alpha goes back
 * to fully opaque, and the attach-state and window-focus listeners registered with the animation
 * are detached. The animator then drops every update and lifecycle listener, this one included.
 * Animator also calls onAnimationEnd after a cancel, so the same cleanup runs whether the
 * animation finishes or is cancelled.
 */
package cn.obdador.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

public final class AnimationCleanupListener extends AnimatorListenerAdapter {
    public final ImageView view;
    public final AttachListener attachListener;
    public final ViewTreeObserver observer;
    public final AnimatorCancelOnFocusListener focusListener;
    public final ValueAnimator animator;

    public AnimationCleanupListener(ImageView view, AttachListener attachListener, ViewTreeObserver observer,
                             AnimatorCancelOnFocusListener focusListener, ValueAnimator animator) {
        this.view = view;
        this.attachListener = attachListener;
        this.observer = observer;
        this.focusListener = focusListener;
        this.animator = animator;
    }

    @Override public final void onAnimationEnd(Animator animation) {
        view.setAlpha(1f);
        view.removeOnAttachStateChangeListener(attachListener);
        // ViewTreeObserver throws once it is no longer alive, so the focus listener is removed
        // only from a live observer.
        if (observer.isAlive()) observer.removeOnWindowFocusChangeListener(focusListener);
        animator.removeAllUpdateListeners();
        animator.removeAllListeners();
    }
}
