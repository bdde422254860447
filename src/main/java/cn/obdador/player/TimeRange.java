package cn.obdador.player;

/**
 * Holds two millisecond bounds; nothing here checks that startMs is at most endMs.
 */
public final class TimeRange {
    public final long startMs;
    public final long endMs;

    public TimeRange(long startMs, long endMs) {
        this.startMs = startMs;
        this.endMs = endMs;
    }
}
