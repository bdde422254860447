/*
 * Feeds media3 analytics events from one ExoPlayer into the owning PlayerActivity's playbackStats.
 * Each callback first checks that the activity's current player is still the one this listener was
 * created for, so events from a replaced player are ignored. It records the decoder name, the
 * delay to the first frame, the total of dropped frames, and the format of the video input.
 * Throughput samples and bandwidth estimates are recorded only when offlineId is empty. Some of
 * these also go through logEvent codes, and a format change refreshes the activity's quality
 * label.
 */
package cn.obdador.player;

import android.os.SystemClock;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

public final class PlayerStatsListener implements AnalyticsListener {
    public final PlayerActivity activity;
    public final ExoPlayer player;

    public PlayerStatsListener(PlayerActivity activity, ExoPlayer player) {
        this.activity = activity;
        this.player = player;
    }

    @Override
    public final void onVideoDecoderInitialized(AnalyticsListener.EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        PlayerActivity activity = this.activity;
        if (activity.player == player) {
            PlaybackMetrics2 metrics = activity.playbackStats;
            // Only hardware codec names are reported; anything else is shown generically.
            if (decoderName != null) {
                // A name is replaced if it has neither the "OMX." nor the "c2." prefix, or if it
                // has a character outside the allowed set, or if it is longer than 96 characters.
                // For example, "c2.android.avc.decoder" is kept, but "c2.foo bar" is replaced
                // because of the space.
                if (!decoderName.startsWith("OMX.") && !decoderName.startsWith("c2.")
                        || !decoderName.matches("[A-Za-z0-9._-]{1,96}")) {
                    decoderName = "平台解码器";
                }
            } else {
                decoderName = "平台解码器";
            }
            metrics.decoderName = decoderName;
            metrics.logEvent(14);
        }
    }

    @Override
    public final void onRenderedFirstFrame(AnalyticsListener.EventTime eventTime, Object output, long renderTimeMs) {
        PlayerActivity activity = this.activity;
        if (activity.player == player) {
            PlaybackMetrics2 metrics = activity.playbackStats;
            // The flag makes only the first rendered frame per stats object count, so later frames
            // or surface changes never overwrite firstFrameMs.
            if (!metrics.firstFrameRendered) {
                metrics.firstFrameRendered = true;
                long delayMs;
                // A negative startTimeMs means no start was recorded, so -1 is stored. Otherwise a
                // start at 10,000 ms and a first frame at 10,850 ms give 850. The max keeps the
                // value from going below zero.
                if (metrics.startTimeMs < 0L) {
                    delayMs = -1L;
                } else {
                    delayMs = Math.max(0L, SystemClock.elapsedRealtime() - metrics.startTimeMs);
                }
                metrics.firstFrameMs = delayMs;
                metrics.logEvent(5, delayMs);
            }
        }
    }

    @Override
    public final void onDroppedVideoFrames(AnalyticsListener.EventTime eventTime, int count, long elapsedMs) {
        PlayerActivity activity = this.activity;
        if (activity.player == player) {
            PlaybackMetrics2 metrics = activity.playbackStats;
            // Negative counts add nothing, so the running total never decreases.
            metrics.droppedFrames += Math.max(0, count);
        }
    }

    @Override
    public final void onBandwidthEstimate(AnalyticsListener.EventTime eventTime, int elapsedMs, long bytesLoaded, long bitrateEstimate) {
        PlayerActivity activity = this.activity;
        // Throughput and bandwidth are tracked only when offlineId is empty. For offline playback
        // the samples are left untouched.
        if (activity.player == player && activity.offlineId.isEmpty()) {
            PlaybackMetrics2 metrics = activity.playbackStats;
            // Requiring elapsedMs > 0 avoids division by zero. The formula gives bits per second:
            // 500,000 bytes over 2,000 ms yields 500,000 * 8000 / 2000 = 2,000,000.
            if (elapsedMs > 0 && bytesLoaded >= 0L) {
                // Byte count is capped so that the bit conversion cannot overflow.
                metrics.sampleThroughput = Math.min(1152921504606846L, bytesLoaded) * 8000L / elapsedMs;
                metrics.sampleWindowMs = elapsedMs;
                metrics.sampleBytes = bytesLoaded;
                metrics.sampleAt = SystemClock.elapsedRealtime();
            }
            // The estimate is stored even when the sample above was skipped because of a zero
            // window.
            metrics.bandwidthEstimate = bitrateEstimate;
        }
    }

    @Override
    public final void onVideoInputFormatChanged(AnalyticsListener.EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
        PlayerActivity activity = this.activity;
        if (activity.player == player) {
            PlaybackMetrics2 metrics = activity.playbackStats;
            int bitrate = format.bitrate;
            String codec = format.sampleMimeType;
            // media3 uses -1 (Format.NO_VALUE) for unknown dimensions, so these become 0. The
            // bitrate is stored as given and may be -1.
            metrics.videoWidth = Math.max(0, format.width);
            int height = metrics.videoHeight = Math.max(0, format.height);
            metrics.videoBitrate = bitrate;
            if (codec == null) {
                codec = "未知";
            } else {
                // Only the listed MIME types are kept as they are. Any other type collapses to
                // "其他", and a missing one becomes "未知".
                switch (codec) {
                    case "video/av01":
                    case "video/hevc":
                    case "video/mpeg2":
                    case "video/mp4v-es":
                    case "video/avc":
                    case "video/x-vnd.on2.vp8":
                    case "video/x-vnd.on2.vp9":
                        break;
                    default:
                        codec = "其他";
                        break;
                }
            }
            metrics.videoMime = codec;
            // The event logs the clamped width and height with the raw bitrate.
            metrics.logEvent(15, metrics.videoWidth, height, bitrate);
            activity.refreshQualityLabel(format);
        }
    }
}
