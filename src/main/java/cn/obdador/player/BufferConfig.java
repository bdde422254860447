/*
 * Chooses ExoPlayer buffer limits from the device's memory class and builds a DefaultLoadControl
 * from them. createForDevice picks one of four profiles, and createLoadControl turns the chosen
 * values into a load control. The same six int fields also carry column positions for a subtitle
 * "Format:" line. parseEventFormat stores the layer, start, end, style and text indexes and the
 * field count through the seven-argument constructor, which stores its last int unscaled.
 */
package cn.obdador.player;

import android.app.ActivityManager;
import android.text.TextUtils;

import androidx.media3.common.C;
import androidx.media3.common.util.Assertions;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

import com.google.common.base.Ascii;

public final class BufferConfig {
    public final int minBufferMs;
    public final int maxBufferMs;
    public final int bufferForPlaybackMs;
    public final int bufferForPlaybackAfterRebufferMs;
    public final int backBufferDurationMs;
    public final int targetBufferBytes;
    public static BufferConfig createForDevice(PlayerActivity owner, boolean preferLowLatency) {
        ActivityManager activityManager = (ActivityManager)owner.getSystemService("activity");
        // Falls back to 128 MB when the service is unavailable or reports a class of zero or less.
        // That value places the device in the middle tier.
        int memoryClassMb = activityManager == null ? 128 : activityManager.getMemoryClass();
        boolean lowRamDevice = activityManager != null && activityManager.isLowRamDevice();
        if (memoryClassMb <= 0) {
            memoryClassMb = 128;
        }
        boolean constrainedDevice = lowRamDevice || memoryClassMb < 128;
        // This value is in megabytes, and the six-int constructor scales it to bytes. Constrained
        // devices get a quarter of their memory class clamped to 8..24, so 64 MB gives 16. Other
        // devices get 32 below a 256 MB class and 48 otherwise.
        int targetBufferBytes = constrainedDevice ? Math.max(8, Math.min(24, memoryClassMb / 4)) : (memoryClassMb < 256 ? 32 : 48);
        if (preferLowLatency) {
            // Low latency takes priority over the memory tiers. It uses a 15 to 45 s window,
            // starts after 1 s (2 s after a rebuffer), keeps no back buffer and caps the target at
            // 24 MB.
            return new BufferConfig(15000, 45000, 1000, 2000, 0, Math.min(24, targetBufferBytes));
        }
        if (constrainedDevice) {
            return new BufferConfig(20000, 60000, 3000, 8000, 0, targetBufferBytes);
        }
        // Only unconstrained devices keep a back buffer: 3 s below a 256 MB class and 5 s at or
        // above it.
        if (memoryClassMb < 256) {
            return new BufferConfig(25000, 75000, 4000, 8000, 3000, targetBufferBytes);
        }
        return new BufferConfig(30000, 90000, 4000, 8000, 5000, targetBufferBytes);
    }

    public BufferConfig(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs, int backBufferDurationMs, int targetBufferMb) {
        this.minBufferMs = minBufferMs;
        this.maxBufferMs = maxBufferMs;
        this.bufferForPlaybackMs = bufferForPlaybackMs;
        this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
        this.backBufferDurationMs = backBufferDurationMs;
        // Converts megabytes to bytes. The largest tier, 48, gives 50,331,648, well inside int
        // range.
        this.targetBufferBytes = targetBufferMb * 1024 * 1024;
    }

    /**
     * Stores every value as given. parseEventFormat uses this so that targetBufferBytes holds the
     * column count unscaled, and the boolean only selects this overload.
     */
    public BufferConfig(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs, int backBufferDurationMs, int targetBufferBytes, boolean internal) {
        this.minBufferMs = minBufferMs;
        this.maxBufferMs = maxBufferMs;
        this.bufferForPlaybackMs = bufferForPlaybackMs;
        this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
        this.backBufferDurationMs = backBufferDurationMs;
        this.targetBufferBytes = targetBufferBytes;
    }

    // Reads the column indexes of a "Format:" line; null if start, end or text is missing.
    public static BufferConfig parseEventFormat(String line) {
        int startIndex;
        String[] fields;
        // Throws IllegalArgumentException unless the line starts with the prefix. The seven prefix
        // characters are then dropped.
        Assertions.checkArgument(line.startsWith("Format:"));
        String body = line.substring(7);
        int endIndex = -1;
        int styleIndex = -1;
        int textIndex = -1;
        int layerIndex = -1;
        startIndex = -1;
        // The split is repeated on every loop check, and fields keeps the last result. Names are
        // trimmed and lowercased, so " Start" matches. Unknown names are skipped, and a repeated
        // name keeps its last index.
        for (int i = 0; i < (fields = TextUtils.split(body, ",")).length; ++i) {
            switch (Ascii.toLowerCase(fields[i].trim())) {
                case "layer": {
                    layerIndex = i;
                    break;
                }
                case "start": {
                    startIndex = i;
                    break;
                }
                case "end": {
                    endIndex = i;
                    break;
                }
                case "style": {
                    styleIndex = i;
                    break;
                }
                case "text": {
                    textIndex = i;
                    break;
                }
            }
        }
        if (!(startIndex == -1 || endIndex == -1 || textIndex == -1)) {
            // Argument order stores layer in minBufferMs, start in maxBufferMs, end in
            // bufferForPlaybackMs, style in bufferForPlaybackAfterRebufferMs, text in
            // backBufferDurationMs and the field count in targetBufferBytes. For example, "Format:
            // Layer, Start, End, Style, Text" gives 0, 1, 2, 3, 4 and 5. Layer and style stay -1
            // when absent.
            return new BufferConfig(layerIndex, startIndex, endIndex, styleIndex, textIndex, fields.length, false);
        }
        return null;
    }

    public DefaultLoadControl createLoadControl() {
        int bufferForPlaybackMs = this.bufferForPlaybackMs;
        int bufferForPlaybackAfterRebufferMs = this.bufferForPlaybackAfterRebufferMs;
        int minBufferMs = this.minBufferMs;
        int maxBufferMs = this.maxBufferMs;
        int backBufferDurationMs = this.backBufferDurationMs;
        // Passing true makes the allocator trim its unused memory when it is reset.
        DefaultAllocator allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
        // Passing false to setBackBuffer keeps the back buffer from the playback position instead
        // of aligning it to the previous keyframe.
        return new DefaultLoadControl.Builder().setAllocator(allocator).setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs)
                .setTargetBufferBytes(targetBufferBytes).setBackBuffer(backBufferDurationMs, false).build();
    }

}
