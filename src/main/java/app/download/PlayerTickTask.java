/*
 * Repeating task that re-posts itself on the activity's handler. Type 0 saves player state every 5
 * s. Any other type refreshes progress every 500 ms and switches to the relay when buffering
 * stalls.
 */
package app.download;

import android.os.SystemClock;

import cn.obdador.player.PlayerActivity;

public final class PlayerTickTask implements Runnable {
    public final int type;
    public final PlayerActivity activity;
    public PlayerTickTask(PlayerActivity activity, int type) { this.type = type; this.activity = activity; }
    @Override public final void run() {
        int i = type; PlayerActivity activity = this.activity; switch (i) { case 0 -> {
        int defaultIndex = PlayerActivity.DEFAULT_INDEX;
        activity.savePlayerState(); activity.handler.postDelayed(this, 5000); }
        // Switches only after 12 s of buffering in state 2 counted from startTime; for example,
        // startTime 100000 and now 112500 gives 12500 ≥ 12000. A startTime of 0 never triggers the
        // switch.
        default -> { int ZERO_VALUE = PlayerActivity.DEFAULT_INDEX; if (activity.canSwitchToDirect() && activity.player != null && activity.player.isBuffering() && activity.player.getState() == 2 && activity.startTime > 0 && SystemClock.elapsedRealtime() - activity.startTime >= 12_000) activity.switchToRelay();
            PlayerActivity.updateProgress(activity); activity.handler.postDelayed(this, 500); }
       }
    }
}
