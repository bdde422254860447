package cn.obdador.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Ends the splash exit once its fade has finished or was cancelled: the controller is marked
 * finished and the splash view removed.
 */
public final class SplashFadeEndListener extends AnimatorListenerAdapter {
    public final StartupController controller;

    public SplashFadeEndListener(StartupController controller) {
        this.controller = controller;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        controller.finished = true;
        controller.source = null;
        controller.reset();
    }
}
