/*
 * Forwards layout changes to a PlayerActivity, with mode choosing the refreshes. Mode 0 updates
 * the player height on size changes, modes 1 and 2 refresh both scrubber offset and edge chrome,
 * mode 3 only edge chrome, and any other mode only scrubber offset.
 */
package cn.obdador.player;

import android.view.View;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final int mode;
    public final PlayerActivity activity;

    public LayoutChangeListener(PlayerActivity playerActivity, int mode) {
        this.mode = mode;
        this.activity = playerActivity;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (this.mode) {
            case 0: {
                // Compares widths and heights, not positions: a move from left 0/right 100 to left
                // 10/right 110 keeps width 100 and triggers nothing.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    activity.updatePlayerHeight();
                }
                return;
            }
            case 1: {
                activity.updateScrubberOffset();
                activity.updateEdgeChrome();
                return;
            }
            case 2: {
                activity.updateScrubberOffset();
                activity.updateEdgeChrome();
                return;
            }
            case 3: {
                activity.updateEdgeChrome();
                return;
            }
            default: {
                activity.updateScrubberOffset();
            }
        }
    }
}
