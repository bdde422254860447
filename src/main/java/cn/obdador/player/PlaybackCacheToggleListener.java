/*
 * Click handler that calls PlaybackCacheDialog.refreshUsage with true when mode is 0, and with
 * false for any other mode.
 */
package cn.obdador.player;

import android.view.View;

public final class PlaybackCacheToggleListener implements View.OnClickListener {
    /**
     * Fixed at construction; it selects the argument passed to refreshUsage.
     */
    public final int mode;
    public final PlaybackCacheDialog dialog;

    public PlaybackCacheToggleListener(PlaybackCacheDialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0:
                this.dialog.refreshUsage(true);
                return;
            default:
                this.dialog.refreshUsage(false);
                return;
        }
    }
}
