/*
 * Connects seek bar drags to PlayerActivity. Starting a drag marks seeking and stops the controls
 * from hiding. Moving previews the time. Releasing clears the flag and, unless canceled, sends the
 * seek to the player before refreshing progress and showing controls.
 */
package app.download;

import cn.obdador.player.PlayerActivity;
import o2.SeekBarListener;

public final class PlayerSeekListener implements SeekBarListener {
    public final PlayerActivity activity;
    public PlayerSeekListener(PlayerActivity activity) { this.activity = activity; }
    /**
     * Cancels the pending hideControlsTask so the controls stay visible while dragging.
     */
    @Override public final void onSeekStart(long position) { int MAX_RETRIES = PlayerActivity.DEFAULT_INDEX; PlayerActivity activity = this.activity; if (activity.orientationController != null) activity.orientationController.reset(); activity.seeking = true; activity.handler.removeCallbacks(activity.hideControlsTask); activity.updateTimeLabel(position); }
    @Override public final void onSeek(long position) { int MAX_RETRIES = PlayerActivity.DEFAULT_INDEX; this.activity.updateTimeLabel(position); }
    @Override public final void onSeekStop(long position, boolean canceled) { PlayerActivity activity = this.activity; activity.seeking = false;
        // Stores the target position on the activity, so progress can show it before the player
        // reports the new time; a canceled drag leaves position unchanged.
        if (!canceled && activity.player != null) { activity.player.sendCommand(5, position); activity.position = position; }
        PlayerActivity.updateProgress(activity); activity.showControls();
    }
}
