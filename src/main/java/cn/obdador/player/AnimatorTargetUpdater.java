/*
 * Copies each frame's animated Float onto a loading view and redraws it: mode 0 drives a
 * LoadingSpinnerView's progress, and any other mode drives a LoadingSkeletonView's alpha.
 */
package cn.obdador.player;

import android.animation.ValueAnimator;
import android.view.View;

public final class AnimatorTargetUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final View target;
    // 0 = spinner, otherwise skeleton
    public final int mode;

    public AnimatorTargetUpdater(View target, int source) {
        this.mode = source;
        this.target = target;
    }

    @Override public final void onAnimationUpdate(ValueAnimator animation) {
        // The target must match the mode and the animator must produce Float values, or the casts
        // below throw ClassCastException; invalidate() schedules the redraw that reads the new
        // field.
        switch (mode) {
            case 0: {
                LoadingSpinnerView spinner = (LoadingSpinnerView) target;
                spinner.progress = (Float) animation.getAnimatedValue();
                spinner.invalidate();
                break;
            }
            default: {
                LoadingSkeletonView skeleton = (LoadingSkeletonView) target;
                skeleton.alpha = (Float) animation.getAnimatedValue();
                skeleton.invalidate();
                break;
            }
        }
    }
}
