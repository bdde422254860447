/*
 * Refreshes a loading view's animation whenever touch exploration is turned on or off.
 */
package cn.obdador.player;

import android.view.View;
import android.view.accessibility.AccessibilityManager;

/** 触摸探索状态变化监听器 */
/* 触摸探索状态变化时刷新加载视图的动画 */
public final class TouchExplorationListener implements AccessibilityManager.TouchExplorationStateChangeListener {
    public final int kind;
    public final View target;

    public TouchExplorationListener(View target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onTouchExplorationStateChanged(boolean enabled) {
        // The enabled flag is not passed on. Kind 0 expects a LoadingSkeletonView and any other
        // kind a LoadingSpinnerView.
        switch (kind) {
            case 0:
                ((LoadingSkeletonView) target).updateAnimation();
                break;
            default:
                ((LoadingSpinnerView) target).updateAnimation();
                break;
        }
    }
}
