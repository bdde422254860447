/*
 * Handles a click for a FrameLayout target: kind 0 replays it as a click on the target itself,
 * while kinds 1 and 2 and any other value dismiss a DisplaySettingsOverlay, a PlayerMenuOverlay or
 * a QuickOverlay.
 */
package cn.obdador.player;

import android.view.View;
import android.widget.FrameLayout;

public final class ClickDispatcher implements View.OnClickListener {
    public final int kindClickDispatcher;
    /**
     * Must be the subclass that the kind casts to, or onClick throws ClassCastException.
     */
    public final FrameLayout target;

    public ClickDispatcher(FrameLayout target, int kind) {
        this.kindClickDispatcher = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        int i = kindClickDispatcher;
        FrameLayout frameLayout = target;
        switch (i) {
            case 0:
                frameLayout.performClick();
                return;
            case 1:
                ((DisplaySettingsOverlay) frameLayout).dismiss();
                return;
            case 2:
                ((PlayerMenuOverlay) frameLayout).dismiss();
                return;
            default:
                ((QuickOverlay) frameLayout).dismiss();
                return;
        }
    }
}
