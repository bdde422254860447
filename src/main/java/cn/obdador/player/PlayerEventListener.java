/*
 * Mirrors one ExoPlayer's events into PlayerActivity: buffering status, play/pause icon,
 * keep-screen-on, error handling posted to the main handler, a one-time video track pick from the
 * saved preference, and an on-demand flag on the request factory. Every callback first checks that
 * the activity's current player is still this listener's player, so a replaced player's late
 * events are ignored. Rebuffer tracking in the shared metrics object is started and ended from
 * several callbacks.
 */
package cn.obdador.player;

import android.os.SystemClock;

import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import com.google.common.collect.UnmodifiableListIterator;

public final class PlayerEventListener implements Player.Listener {
    public final PlayerActivity activity;
    public final ExoPlayer player;
    public final RequestFactory controller;
    public PlayerEventListener(PlayerActivity activity, ExoPlayer player, RequestFactory controller) {
        this.activity = activity;
        this.player = player;
        this.controller = controller;
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        PlaybackMetrics2 metrics = this.activity.playbackStats;
        if (this.activity.player != this.player) return;
        if (state == 2) { // buffering
            // Only the first buffering callback stamps the time. Later ones keep it until the
            // ready state resets it to 0.
            if (this.activity.bufferStartTime == 0) this.activity.bufferStartTime = SystemClock.elapsedRealtime();
            metrics.startRebuffer(this.activity.player.getPlayWhenReady());
            this.activity.showStatus("正在缓冲…", true, false);
        } else if (state == 3) { // ready
            // Clearing to 0 lets the next buffering spell record a fresh start time.
            this.activity.bufferStartTime = 0;
            metrics.onPlaying();
            this.activity.showStatus("", false, false);
            this.activity.scheduleHide();
        } else if (state == 4) { // ended
            metrics.endRebuffer();
            this.activity.showStatus("", false, false);
            // At the end of playback the saved position becomes 0, so reopening starts from the
            // beginning instead of the end.
            this.activity.resumePosition = 0;
            this.activity.savePosition(0);
            this.activity.showControls(true);
        }
        // Progress is refreshed for every state, including idle.
        this.activity.updateProgress();
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        if (this.activity.player != this.player) return;
        // A seek closes any open rebuffer and sets seekPending before logging event code 8.
        if (reason == 1) { // seek
            PlaybackMetrics2 metrics = this.activity.playbackStats;
            metrics.endRebuffer();
            metrics.seekPending = true;
            metrics.logEvent(8);
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        if (this.activity.player != this.player) return;
        if (isPlaying) {
            this.activity.playerView.setKeepScreenOn(true);
            this.activity.playPauseButton.iconType = 1;
            this.activity.playPauseButton.setContentDescription("暂停");
            this.activity.playPauseButton.invalidate();
            this.activity.scheduleHide();
        } else {
            // When playback stops while a control gesture is showing, the gesture is reset before
            // the controls change.
            if (this.activity.controlHelper != null && this.activity.controlHelper.wasShowing) this.activity.controlHelper.resetGesture();
            this.activity.playerView.setKeepScreenOn(false);
            this.activity.playPauseButton.iconType = 0;
            this.activity.playPauseButton.setContentDescription("播放");
            this.activity.playPauseButton.invalidate();
            // Controls are not forced visible while an error is on screen.
            if (!this.activity.showingError) this.activity.showControls(true);
        }
    }

    @Override
    public void onPlayerError(PlaybackException playbackError) {
        // The failing player is passed on with the error, so the posted ActionRunnable (mode 3)
        // gets this instance even if the activity swaps players before it runs.
        final ExoPlayer failedPlayer = player;
        if (this.activity.player != failedPlayer) return;
        this.activity.playerView.setKeepScreenOn(false);
        this.activity.mainHandler.post(new ActionRunnable(this, failedPlayer, playbackError, 3));
    }

    @Override
    public void onEvents(Player playerState, Player.Events events) {
        if (this.activity.player != this.player) return;
        // onPlaying also runs for any batch of events while the player is ready, not only on a
        // state change.
        if (playerState.getPlaybackState() == 3) this.activity.playbackStats.onPlaying();
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        if (this.activity.player != this.player) return;
        // switchingSource is set here, so the preference pick runs once, on the first non-empty
        // track list, and later track changes skip it.
        if (!this.activity.switchingSource && !tracks.getGroups().isEmpty()) {
            this.activity.switchingSource = true;
            VideoFormatInfo preference = this.activity.videoPreference;
            if (preference != null) {
                TrackSelectionOverride bestTrackOverride = null;
                // Lowest score wins, and only a strictly smaller score replaces the best, so ties
                // keep the earlier track.
                long bestScore = Long.MAX_VALUE;
                UnmodifiableListIterator<Tracks.Group> groups = tracks.getGroups().listIterator(0);
                while (groups.hasNext()) {
                    Tracks.Group trackGroup = (Tracks.Group) groups.next();
                    if (trackGroup.getMediaTrackGroup().type != 2) continue; // video tracks only
                    for (int trackIndex = 0; trackIndex < trackGroup.length; ++trackIndex) {
                        if (!trackGroup.isTrackSupported(trackIndex)) continue;
                        Format format = trackGroup.getTrackFormat(trackIndex);
                        // Height is the primary filter, and width is compared only when no height
                        // is preferred. A 1080 preference keeps only 1080-high tracks whatever
                        // their width.
                        if (preference.height > 0 && format.height != preference.height) continue;
                        if (preference.height <= 0 && preference.width > 0 && format.width != preference.width) continue;
                        // A different MIME type outweighs any bitrate difference
                        long score = 0;
                        // Example: preferring video/avc at 2,000,000 bps, an avc track at
                        // 3,000,000 scores 1,000,000, while a different-MIME track at exactly
                        // 2,000,000 scores 1,000,000,000 and loses. A missing bitrate on either
                        // side adds nothing.
                        if (!preference.mimeType.equals(format.sampleMimeType)) score += 1_000_000_000L;
                        if (preference.bitrate > 0 && format.bitrate > 0) {
                            score += Math.abs((long) preference.bitrate - format.bitrate);
                        }
                        if (score < bestScore) {
                            bestScore = score;
                            bestTrackOverride = new TrackSelectionOverride(trackGroup.getMediaTrackGroup(), trackIndex);
                        }
                    }
                }
                // If no supported video track passed the filters, nothing is overridden and event
                // code 16 is logged.
                if (bestTrackOverride != null) {
                    ExoPlayer current = this.activity.player;
                    TrackSelectionParameters parameters = current.getTrackSelectionParameters();
                    TrackSelectionParameters.Builder builder = parameters.buildUpon();
                    // Existing video overrides are cleared first, so only the chosen track is
                    // forced.
                    builder.clearOverridesOfType(2);
                    builder.setOverrideForType(bestTrackOverride);
                    current.setTrackSelectionParameters(builder.build());
                } else this.activity.playbackStats.logEvent(16);
            }
        }

        // Track preferences and the quality label are updated on every track change, whether or
        // not the pick above ran.
        this.activity.applyTrackPreferences(tracks);
        ExoPlayer exoPlayer = this.activity.player;
        Format videoFormat;
        if (exoPlayer == null) {
            videoFormat = null;
        } else {
            videoFormat = exoPlayer.getVideoFormat();
        }
        this.activity.refreshQualityLabel(videoFormat);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        if (this.activity.player != this.player) return;
        if (this.controller != null) {
            boolean onDemand = false;
            if (!timeline.isEmpty()) {
                // The window is read for the current media item index with no default-position
                // projection.
                Timeline.Window window = timeline.getWindow(this.activity.player.getCurrentMediaItemIndex(), new Timeline.Window(), 0L);
                if (!window.isPlaceholder && !window.isLive() && !window.isDynamic) onDemand = true;
            }
            // cancelled becomes true only for a non-empty timeline whose current window has none
            // of isPlaceholder, isLive() or isDynamic. An empty timeline sets false.
            this.controller.cancelled = onDemand;
        }
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int playWhenReadyChangeReason) {
        PlaybackMetrics2 metrics = this.activity.playbackStats;
        if (this.activity.player != this.player) return;
        // Pausing ends any rebuffer. Resuming while the player is still buffering starts one with
        // true.
        if (!playWhenReady) metrics.endRebuffer();
        else if (this.activity.player.getPlaybackState() == 2) {
            metrics.startRebuffer(true);
        }
    }
}
