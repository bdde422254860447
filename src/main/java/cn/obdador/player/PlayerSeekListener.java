/*
 * Connects the player's time bar to PlayerActivity. While scrubbing, it stops auto-hide and
 * progress updates and shows the dragged time; on release it seeks, restarts progress updates and
 * schedules the controls to hide again.
 */
package cn.obdador.player;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.TimeBar;

public final class PlayerSeekListener implements TimeBar.OnScrubListener {
    public final PlayerActivity activity;

    public PlayerSeekListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onScrubStart(TimeBar timeBar, long position) {
        PlayerActivity activity = this.activity;
        activity.cancelAutoHide();
        activity.scrubbing = true;
        // Remove pending progressTask runs so they stay off while the bar is being dragged.
        activity.mainHandler.removeCallbacks(activity.progressTask);
        activity.updateTimeLabel(position);
    }

    @Override
    public final void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
        PlayerActivity activity = this.activity;
        activity.scrubbing = false;
        // A cancelled scrub keeps the old position; otherwise the seek and resumePosition are
        // updated together, and only when a player exists.
        if (!canceled) {
            ExoPlayer player = activity.player;
            if (player != null) {
                player.seekTo(position);
                activity.resumePosition = position;
            }
        }
        activity.mainHandler.post(activity.progressTask);
        activity.scheduleHide();
    }

    @Override
    public final void onScrubMove(TimeBar timeBar, long position) {
        this.activity.updateTimeLabel(position);
    }
}
