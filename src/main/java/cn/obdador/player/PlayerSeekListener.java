package cn.obdador.player;

public final class PlayerSeekListener implements u2.k0_2 {
    public final PlayerActivity activity;

    public PlayerSeekListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void d(long position) {
        PlayerActivity activity = this.activity;
        // Scrubbing is marked and pending progress updates are removed, so the updater stops
        // moving the bar during a drag.
        activity.beginScrub();
        activity.scrubbing = true;
        activity.handler.removeCallbacks(activity.progressUpdater);
        activity.showScrubPosition(position);
    }

    @Override
    public final void m(long position, boolean canceled) {
        PlayerActivity activity = this.activity;
        activity.scrubbing = false;
        // A cancelled drag seeks nowhere. A finished one seeks only when a player exists.
        if (!canceled) {
            d0.b_2 player = activity.player;
            if (player != null) {
                player.V0(5, position);
                activity.seekPosition = position;
            }
        }
        // Progress updates resume in both cases.
        activity.resumeProgressUpdates();
        activity.refreshControls();
    }

    @Override
    public final void o(long position) {
        this.activity.showScrubPosition(position);
    }
}
