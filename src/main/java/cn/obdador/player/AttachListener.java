/*
 * Stops a ValueAnimator or dismisses a QuickOverlay when the watched view leaves its window, so
 * neither outlives that view; attaching does nothing.
 */
package cn.obdador.player;

import android.animation.ValueAnimator;
import android.view.View;

public final class AttachListener implements View.OnAttachStateChangeListener {

    /**
     * 0 means target is a ValueAnimator and any other value a QuickOverlay; a mismatch fails the
     * cast on detach.
     */
    public final int kindAttachListener;
    public final Object target;

    public AttachListener(
            Object target, int kind) {
        this.kindAttachListener = kind;
        this.target = target;
    }

    @Override
    public final void onViewAttachedToWindow(View v) {
    }

    @Override
    public final void onViewDetachedFromWindow(View v) {
        switch (kindAttachListener) {
            case 0: {
                ((ValueAnimator) target).cancel();
                return;
            }
            default: {
                ((QuickOverlay) target).dismiss();
            }
        }
    }

    private void onAttachHook(View v) {
    }

    private void onDetachHook(View v) {
    }
}
