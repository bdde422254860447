package cn.obdador.player;

import android.os.SystemClock;

import androidx.media3.exoplayer.ExoPlayer;

/**
 * Bound to one player instance. Each callback bails out unless the activity still holds that same
 * player, so events from a replaced player are ignored.
 */
public final class PlayerEventListener implements e0.w0_2 {
    public final PlayerActivity activity;
    public final ExoPlayer player;
    public final RequestFactory controller;
    public PlayerEventListener(PlayerActivity activity, o0.d0_2 player, RequestFactory controller) {
        this.activity = activity;
        this.player = player;
        this.controller = controller;
    }

    @Override
    public void B(int state) {
        PlaybackMetrics2 metrics = this.activity.playbackStats;
        if (this.activity.player != this.player) return;
        if (state == 2) { // buffering
            // Only the first buffering report sets the start time. It stays until the ready state
            // clears it to 0.
            if (this.activity.bufferStartTime == 0) this.activity.bufferStartTime = SystemClock.elapsedRealtime();
            metrics.startRebuffer(this.activity.player.x());
            this.activity.showStatus("正在缓冲…", true, false);
        } else if (state == 3) { // ready
            this.activity.bufferStartTime = 0;
            metrics.onPlaying();
            this.activity.showStatus("", false, false);
            this.activity.scheduleHide();
        } else if (state == 4) { // ended
            metrics.endRebuffer();
            this.activity.showStatus("", false, false);
            // Reaching the end stores position 0, so the next open starts from the beginning.
            this.activity.resumePosition = 0;
            this.activity.savePosition(0);
            this.activity.showControls(true);
        }
        this.activity.updateProgress();
    }

    @Override
    public void H(int reason, e0.x0_2 oldPosition, e0.x0_2 newPosition) {
        if (this.activity.player != this.player) return;
        if (reason == 1) { // seek
            PlaybackMetrics2 metrics = this.activity.playbackStats;
            metrics.endRebuffer();
            metrics.seekPending = true;
            metrics.logEvent(8);
        }
    }

    @Override
    public void Q(boolean isPlaying) {
        if (this.activity.player != this.player) return;
        if (isPlaying) {
            this.activity.playerView.setKeepScreenOn(true);
            this.activity.playPauseButton.iconType = 1;
            this.activity.playPauseButton.setContentDescription("暂停");
            this.activity.playPauseButton.invalidate();
            this.activity.scheduleHide();
        } else {
            if (this.activity.gestureHandler != null && this.activity.gestureHandler.wasShowing) this.activity.gestureHandler.resetGesture();
            this.activity.playerView.setKeepScreenOn(false);
            this.activity.playPauseButton.iconType = 0;
            this.activity.playPauseButton.setContentDescription("播放");
            this.activity.playPauseButton.invalidate();
            if (!this.activity.showingError) this.activity.showControls(true);
        }
    }

    @Override
    public void e(e0.r0_2 playbackError) {
        // Error handling is posted to the main handler and given this failing player, because
        // activity.player may change before it runs.
        final ExoPlayer failedPlayer = player;
        if (this.activity.player != failedPlayer) return;
        this.activity.playerView.setKeepScreenOn(false);
        this.activity.mainHandler.post(new ActionRunnable(this, failedPlayer, playbackError, 3));
    }

    @Override
    public void n(e0.y0_2 playerState, e0.v0_2 events) {
        if (this.activity.player != this.player) return;
        if (playerState.D() == 3) this.activity.playbackStats.onPlaying();
    }

    @Override
    public void p(e0.p1 tracks) {
        if (this.activity.player != this.player) return;
        // The preference is matched only once. switchingSource is set before matching, even when
        // no preference exists, so later track changes skip this block.
        if (!this.activity.switchingSource && !tracks.a.isEmpty()) {
            this.activity.switchingSource = true;
            VideoFormatInfo preference = this.activity.videoPreference;
            if (preference != null) {
                e0.j1_2 bestTrackOverride = null;
                long bestScore = Long.MAX_VALUE;
                e3.g0_2 groups = tracks.a.listIterator(0);
                while (groups.hasNext()) {
                    e0.o1_2 trackGroup = (e0.o1_2) groups.next();
                    if (trackGroup.b.c != 2) continue; // video tracks only
                    for (int trackIndex = 0; trackIndex < trackGroup.a; ++trackIndex) {
                        if (!trackGroup.b(trackIndex)) continue;
                        e0.p_2 format = trackGroup.a(trackIndex);
                        // A positive height must match exactly. Width is checked only when no
                        // height is set. Tracks that fail these checks are never chosen.
                        if (preference.height > 0 && format.v != preference.height) continue;
                        if (preference.height <= 0 && preference.width > 0 && format.u != preference.width) continue;
                        // A different MIME type outweighs any bitrate difference
                        long score = 0;
                        // Example: wrong MIME with bitrate 2,000,000 off scores 1,002,000,000, so
                        // it loses to a matching MIME 5,000,000 off. Ties keep the first track
                        // found.
                        if (!preference.mimeType.equals(format.n)) score += 1_000_000_000L;
                        if (preference.bitrate > 0 && format.j > 0) {
                            score += Math.abs((long) preference.bitrate - format.j);
                        }
                        if (score < bestScore) {
                            bestScore = score;
                            bestTrackOverride = new e0.j1_2(trackGroup.b, trackIndex);
                        }
                    }
                }
                if (bestTrackOverride != null) {
                    o0.d0_2 current = this.activity.player;
                    d1.i_2 parameters = (d1.i_2) current.A0();
                    d1.h_2 builder = new d1.h_2(parameters);
                    builder.d(2);
                    builder.h(bestTrackOverride);
                    current.W(builder.b());
                } else this.activity.playbackStats.logEvent(16);
            }
        }

        // This runs on every track change, whether or not an override was set. The label gets null
        // when there is no player.
        this.activity.applyTrackSelection(tracks);
        o0.d0_2 exoPlayer = this.activity.player;
        e0.p_2 videoFormat;
        if (exoPlayer == null) {
            videoFormat = null;
        } else {
            exoPlayer.A1();
            videoFormat = exoPlayer.R;
        }
        this.activity.updateQualityLabel(videoFormat);
    }

    @Override
    public void s(e0.h1_2 timeline, int reason) {
        if (this.activity.player != this.player) return;
        if (this.controller != null) {
            boolean onDemand = false;
            if (!timeline.p()) {
                e0.g1_2 window = timeline.m(this.activity.player.Y(), new e0.g1_2(), 0L);
                if (!window.k && !window.a() && !window.i) onDemand = true;
            }
            // cancelled becomes true only for a non-empty timeline whose current window has none
            // of k, a() or i. An empty timeline sets false.
            this.controller.cancelled = onDemand;
        }
    }

    @Override
    public void y(int playWhenReadyChangeReason, boolean playWhenReady) {
        PlaybackMetrics2 metrics = this.activity.playbackStats;
        if (this.activity.player != this.player) return;
        // Pausing closes any open rebuffer. Resuming while still in state 2 opens one.
        if (!playWhenReady) metrics.endRebuffer();
        else if (this.activity.player.D() == 2) {
            metrics.startRebuffer(true);
        }
    }
}
