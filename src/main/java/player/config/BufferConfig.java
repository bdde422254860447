/*
 * Picks playback buffering limits from the device's memory class, low-RAM flag and whether the
 * media is local, then turns them into a BufferLoadControl after checking their ordering.
 * forDevice computes a target buffer size in megabytes, and the six-argument constructor converts
 * it to bytes. parseFormatLine reuses the same six int fields to hold column positions from a
 * "Format:" line plus the column count, through the seven-argument constructor.
 */
package player.config;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import cn.obdador.player.PlayerActivity;

import app.async.Assertions;
import app.media.BufferLoadControl;
import alloc.BufferAllocator;
import text.TextNormalizer;

public final class BufferConfig {
    public final int minBufferMs;
    public final int maxBufferMs;
    public final int bufferForPlaybackMs;
    public final int bufferForPlaybackAfterRebufferMs;
    public final int backBufferDurationMs;
    public final int targetBufferBytes;

    /**
     * Stores every value as given, so the sixth argument is taken as a byte count, not megabytes.
     */
    public BufferConfig(
            int minBufferMs,
            int maxBufferMs,
            int bufferForPlaybackMs,
            int bufferForPlaybackAfterRebufferMs,
            int backBufferDurationMs,
            int targetBufferBytes,
            boolean unused) {
        this.minBufferMs = minBufferMs;
        this.maxBufferMs = maxBufferMs;
        this.bufferForPlaybackMs = bufferForPlaybackMs;
        this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
        this.backBufferDurationMs = backBufferDurationMs;
        this.targetBufferBytes = targetBufferBytes;
    }

    public BufferConfig(
            int minBufferMs,
            int maxBufferMs,
            int bufferForPlaybackMs,
            int bufferForPlaybackAfterRebufferMs,
            int backBufferDurationMs,
            int targetBufferMb) {
        this.minBufferMs = minBufferMs;
        this.maxBufferMs = maxBufferMs;
        this.bufferForPlaybackMs = bufferForPlaybackMs;
        this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
        this.backBufferDurationMs = backBufferDurationMs;
        // Megabytes become bytes here, e.g. 32 gives 33,554,432; large inputs above 2047 overflow
        // int.
        this.targetBufferBytes = targetBufferMb * 1024 * 1024;
    }

    public static BufferConfig forDevice(PlayerActivity activity, boolean isLocal) {
        ActivityManager activityManager =
                (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // With no ActivityManager the device is treated as 128 MB and not low-RAM.
        int memoryClass = activityManager == null ? 128 : activityManager.getMemoryClass();
        int memClass = memoryClass;
        boolean lowMemoryDevice = activityManager != null && activityManager.isLowRamDevice();
        if (memClass <= 0) {
            memClass = 128;
        }
        // Low-RAM or under-128 MB devices get a memory-scaled target, e.g. memClass 64 gives 64/4
        // = 16 MB, clamped into 8..24.
        boolean prioritizeMin = lowMemoryDevice || memClass < 128;
        int targetBufferMb;
        // Roomier devices get a fixed tier: 192 gives 32 MB, 512 gives 48 MB.
        if (!prioritizeMin) {
            if (memClass < 256) {
                targetBufferMb = 32;
            } else {
                targetBufferMb = 48;
            }
        } else {
            targetBufferMb =
                    Math.max(8, Math.min(24, memClass / 4));
        }

        // Local playback overrides the memory tiers, with short start delays, no back buffer and
        // at most 24 MB.
        if (isLocal) {
            return new BufferConfig(
                    15_000,
                    45_000,
                    1_000,
                    2_000,
                    0,
                    Math.min(24, targetBufferMb));
        }

        // Memory-limited streaming keeps no back buffer.
        if (prioritizeMin) {
            return new BufferConfig(
                    20_000,
                    60_000,
                    3_000,
                    8_000,
                    0,
                    targetBufferMb);
        }

        if (memClass < 256) {
            return new BufferConfig(
                    25_000,
                    75_000,
                    4_000,
                    8_000,
                    3_000,
                    targetBufferMb);
        }

        return new BufferConfig(
                30_000,
                90_000,
                4_000,
                8_000,
                5_000,
                targetBufferMb);
    }

    /**
     * Parses the "Format: ..." line.
     */
    public static BufferConfig parseFormatLine(String formatLine) {
        // The prefix must be present because substring(7) strips exactly those seven characters.
        Assertions.checkArgument(formatLine.startsWith("Format:"));
        String[] keys = TextUtils.split(formatLine.substring(7), ",");
        int layerIndex = -1;
        int startTimeIndex = -1;
        int endTimeIndex = -1;
        int styleIndex = -1;
        int textIndex = -1;
        for (int i = 0; i < keys.length; i++) {
            String key = TextNormalizer.normalize(keys[i].trim());
            // Unknown keys are skipped, and a repeated key keeps its last position.
            switch (key) {
                case "layer":
                    layerIndex = i;
                    break;
                case "start":
                    startTimeIndex = i;
                    break;
                case "end":
                    endTimeIndex = i;
                    break;
                case "style":
                    styleIndex = i;
                    break;
                case "text":
                    textIndex = i;
                    break;
                default:
                    // Do nothing.
                    break;
            }
        }
        // Start, end and text columns are required, else null. If keys normalize to layer, start,
        // end, text, the fields become 0, 1, 2, -1, 3 with four columns.
        return (startTimeIndex != -1 && endTimeIndex != -1 && textIndex != -1)
                ? new BufferConfig(
                        layerIndex,
                        startTimeIndex,
                        endTimeIndex,
                        styleIndex,
                        textIndex,
                        keys.length,
                        false)
                : null;
    }

    /**
     * Ordering checks run first: both start thresholds are at least zero and at most minBufferMs,
     * maxBufferMs is at least minBufferMs, and the back buffer is at least zero. Each call builds
     * a fresh allocator.
     */
    public BufferLoadControl createLoadControl() {
        int playbackMs = bufferForPlaybackMs;
        BufferLoadControl.assertGreaterOrEqual(playbackMs, 0, "bufferForPlaybackMs", "0");
        int rebufferMs = bufferForPlaybackAfterRebufferMs;
        BufferLoadControl.assertGreaterOrEqual(rebufferMs, 0, "bufferForPlaybackAfterRebufferMs", "0");
        int minBufferMs = this.minBufferMs;
        BufferLoadControl.assertGreaterOrEqual(minBufferMs, playbackMs, "minBufferMs", "bufferForPlaybackMs");
        BufferLoadControl.assertGreaterOrEqual(minBufferMs, rebufferMs, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
        int maxBufferMs = this.maxBufferMs;
        BufferLoadControl.assertGreaterOrEqual(maxBufferMs, minBufferMs, "maxBufferMs", "minBufferMs");
        int backBufferMs = backBufferDurationMs;
        BufferLoadControl.assertGreaterOrEqual(backBufferMs, 0, "backBufferDurationMs", "0");
        BufferAllocator allocator = new BufferAllocator();
        return new BufferLoadControl(
                allocator,
                minBufferMs,
                maxBufferMs,
                playbackMs,
                rebufferMs,
                targetBufferBytes,
                backBufferMs);
    }
}
