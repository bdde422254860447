/*
 * Resumes playback later for a PlayerActivity, but only if the activity is still started and
 * active and no newer request has changed requestGeneration since this task was made.
 */
package cn.obdador.player;

public final class PlaybackResumeRunnable implements Runnable {
    public final PlayerActivity activity;
    public final int expectedIndex;
    public final boolean clearSearch;

    public PlaybackResumeRunnable(
        final PlayerActivity activity,
        final int expectedIndex,
        final boolean clearSearch
    ) {
        this.activity = activity;
        this.expectedIndex = expectedIndex;
        this.clearSearch = clearSearch;
    }

    @Override
    public final void run() {
        // Cleared first, so even a skipped run leaves no stale pending reconnect.
        this.activity.pendingReconnect = null;
        if (this.activity.started && this.activity.isActive() && this.expectedIndex == this.activity.requestGeneration) {
            if (this.clearSearch) {
                this.activity.resolvedUrl = "";
                this.activity.requestPlaybackUrl();
            }
            else {
                this.activity.startPlayback();
            }
        }
    }
}
