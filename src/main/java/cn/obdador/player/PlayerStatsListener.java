package cn.obdador.player;

import android.os.SystemClock;

import androidx.media3.exoplayer.ExoPlayer;

/**
 * Feeds playback metrics from player callbacks. Each handler first checks that this listener's
 * player is still the activity's current one, so events from a replaced player never touch the
 * metrics.
 */
public final class PlayerStatsListener implements p0.b_2 {
    public final PlayerActivity activity;
    public final ExoPlayer player;

    public PlayerStatsListener(PlayerActivity activity, o0.d0_2 player) {
        this.activity = activity;
        this.player = player;
    }

    @Override
    public final void f(String decoderName) {
        PlayerActivity activity = this.activity;
        if (activity.player == player) {
            PlaybackMetrics2 metrics = activity.playbackMetrics;
            // Only hardware codec names are reported; anything else is shown generically.
            if (decoderName != null) {
                // A name is kept only if it starts with "OMX." or "c2." and is 1 to 96 letters,
                // digits, dots, underscores or hyphens. Anything else gets the generic label.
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
    public final void g() {
        PlayerActivity activity = this.activity;
        if (activity.player == player) {
            PlaybackMetrics2 metrics = activity.playbackMetrics;
            // The first-frame delay is recorded once per metrics object. A negative start time
            // means no start was recorded, so -1 is stored; otherwise the delay is clamped at 0.
            if (!metrics.firstFrameRendered) {
                metrics.firstFrameRendered = true;
                long delayMs;
                if (metrics.startTimeMs < 0L) {
                    delayMs = -1L;
                } else {
                    delayMs = Math.max(0L, SystemClock.elapsedRealtime() - metrics.startTimeMs);
                }
                metrics.firstFrameDelayMs = delayMs;
                metrics.logEvent(5, delayMs);
            }
        }
    }

    @Override
    public final void h(int count) {
        PlayerActivity activity = this.activity;
        if (activity.player == player) {
            PlaybackMetrics2 metrics = activity.playbackMetrics;
            // Negative counts are ignored, so the total never decreases.
            metrics.droppedFrames += Math.max(0, count);
        }
    }

    @Override
    public final void j(p0.a_2 eventTime, int elapsedMs, long bytesLoaded, long bitrateEstimate) {
        PlayerActivity activity = this.activity;
        // Samples are taken only for streamed playback, when no offline id is set.
        if (activity.player == player && activity.offlineId.isEmpty()) {
            PlaybackMetrics2 metrics = activity.playbackMetrics;
            // A sample needs a positive duration. Bytes times 8000 over milliseconds gives bits
            // per second, so 500000 bytes in 1000 ms is 4000000. The estimate below is stored even
            // when the sample is skipped.
            if (elapsedMs > 0 && bytesLoaded >= 0L) {
                // Byte count is capped so that the bit conversion cannot overflow.
                metrics.measuredBitrate = Math.min(1152921504606846L, bytesLoaded) * 8000L / elapsedMs;
                metrics.sampleElapsedMs = elapsedMs;
                metrics.sampleBytes = bytesLoaded;
                metrics.lastSampleTimeMs = SystemClock.elapsedRealtime();
            }
            metrics.bitrateEstimate = bitrateEstimate;
        }
    }

    @Override
    public final void k(e0.p_2 format) {
        PlayerActivity activity = this.activity;
        if (activity.player == player) {
            PlaybackMetrics2 metrics = activity.playbackMetrics;
            int bitrate = format.j;
            String codec = format.n;
            metrics.videoWidth = Math.max(0, format.u);
            // Negative dimensions are stored as 0. Only the listed MIME types are kept; other
            // codecs and a missing one get generic labels.
            int height = metrics.videoHeight = Math.max(0, format.v);
            metrics.videoBitrate = bitrate;
            if (codec == null) {
                codec = "未知";
            } else {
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
            metrics.videoCodec = codec;
            metrics.logEvent(15, metrics.videoWidth, height, bitrate);
            activity.updateQualityLabel(format);
        }
    }
}
