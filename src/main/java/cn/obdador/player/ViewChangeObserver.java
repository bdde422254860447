package cn.obdador.player;

import android.database.ContentObserver;
import android.os.Handler;
import android.view.View;

/**
 * Watches the animator duration scale setting; kind 0 refreshes a LoadingSkeletonView and any
 * other kind a LoadingSpinnerView.
 */
public final class ViewChangeObserver extends ContentObserver {
    public final View target;
    public final int kind;

    public ViewChangeObserver(View target, Handler handler, int kind) {
        super(handler);
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onChange(boolean selfChange) {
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
