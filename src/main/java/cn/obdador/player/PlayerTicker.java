/*
 * Self-rescheduling task on the activity's main handler. Mode 0 saves playback state every 5
 * seconds and any other mode updates progress every 500 ms. Each run posts itself again, so it
 * repeats until it is removed from the handler.
 */
package cn.obdador.player;

public final class PlayerTicker implements Runnable {
    public final int mode;
    public final PlayerActivity activity;

    public PlayerTicker(PlayerActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                activity.savePlaybackState();
                activity.mainHandler.postDelayed(this, 5000L);
                break;
            default:
                activity.updateProgress();
                activity.mainHandler.postDelayed(this, 500L);
                break;
        }
    }
}
