package cn.obdador.player;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.function.LongSupplier;

/**
 * Playback figures for the diagnostics panel, kept in memory for this player screen only. Times
 * come from the clock given at construction (elapsedRealtime); -1 means not recorded.
 */
public final class PlaybackMetrics2 {
    /** Event names by code, as logged by the player screen and its listeners. */
    public static final String[] EVENT_NAMES = {"", "解析地址", "准备播放", "就绪", "开始重缓冲", "首帧",
            "结束重缓冲", "释放播放器", "拖动", "线路", "错误", "重连", "离开页面", "回到页面", "解码器",
            "视频轨", "画质偏好不可用"};

    public final LongSupplier clock;
    public final long createdAt;
    public final ArrayDeque<String> events = new ArrayDeque<>();
    public int route;
    public long resolveStartedAt = -1L;
    public long resolveMs = -1L;
    public long readyMs = -1L;
    public long firstFrameMs = -1L;
    public long startTimeMs = -1L;
    public boolean firstFrameRendered;
    public boolean seekPending;
    public int rebufferCount;
    public long rebufferTotalMs;
    public long rebufferStartedAt = -1L;
    public long bufferedAheadMs;
    public long cacheBytes;
    public long sampleThroughput;
    public long sampleWindowMs;
    public long sampleBytes;
    public long sampleAt = -1L;
    public long bandwidthEstimate;
    public int videoBitrate;
    public int videoWidth;
    public int videoHeight;
    public String videoMime = "未知";
    public String decoderName = "未知";
    public int droppedFrames;
    public int errorCategory;

    public PlaybackMetrics2(LongSupplier clock) {
        this.clock = clock;
        this.createdAt = clock.getAsLong();
    }

    /** A new player is being prepared: startup is timed again and no rebuffer is open. */
    public final void onPrepare() {
        startTimeMs = clock.getAsLong();
        readyMs = -1L;
        firstFrameRendered = false;
        seekPending = false;
        rebufferStartedAt = -1L;
        logEvent(2);
    }

    public final void onRelease() {
        endRebuffer();
        startTimeMs = -1L;
        logEvent(7);
    }

    /** The player is ready: the first call after a prepare records the startup time. */
    public final void onPlaying() {
        endRebuffer();
        seekPending = false;
        if (readyMs < 0L && startTimeMs >= 0L) {
            readyMs = Math.max(0L, clock.getAsLong() - startTimeMs);
            logEvent(3, readyMs);
        }
    }

    /** Buffering while playing counts as a rebuffer, except during startup and after a user seek. */
    public final void startRebuffer(boolean playWhenReady) {
        if (!playWhenReady || readyMs < 0L || seekPending || rebufferStartedAt >= 0L) return;
        rebufferStartedAt = clock.getAsLong();
        rebufferCount++;
        logEvent(4);
    }

    public final void endRebuffer() {
        if (rebufferStartedAt < 0L) return;
        long duration = Math.max(0L, clock.getAsLong() - rebufferStartedAt);
        rebufferTotalMs += duration;
        rebufferStartedAt = -1L;
        logEvent(6, duration);
    }

    public final void recordError(int category, int httpStatus, int errorCode) {
        errorCategory = category;
        logEvent(10, category, httpStatus, errorCode);
    }

    /** Keeps the last 48 events, each stamped with the seconds since this screen opened. */
    public final void logEvent(int code, long... args) {
        StringBuilder line = new StringBuilder(String.format(Locale.ROOT, "%.1fs ",
                (clock.getAsLong() - createdAt) / 1000.0));
        line.append(code >= 0 && code < EVENT_NAMES.length ? EVENT_NAMES[code] : "事件 " + code);
        for (long arg : args) line.append(' ').append(arg);
        synchronized (events) {
            events.addLast(line.toString());
            while (events.size() > 48) events.removeFirst();
        }
    }

    public static String formatMs(long ms) {
        return ms < 0L ? "未记录" : ms + " ms";
    }

    public static String formatRate(long bitsPerSecond) {
        if (bitsPerSecond <= 0L) return "未知";
        if (bitsPerSecond < 1_000_000L) return String.format(Locale.ROOT, "%.0f kbps", bitsPerSecond / 1000.0);
        return String.format(Locale.ROOT, "%.2f Mbps", bitsPerSecond / 1_000_000.0);
    }
}
