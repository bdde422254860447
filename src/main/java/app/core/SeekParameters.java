/*
 * Holds an immutable time and sync flag. DEFAULT pairs Long.MIN_VALUE + 1 with false and is what
 * Decoder.decodeBytes passes.
 */
package app.core;

public final class SeekParameters {
    public static final SeekParameters DEFAULT;
    public final boolean isSync;
    public final long timeUs;

    static {
        DEFAULT = new SeekParameters(-9223372036854775807L, false);
    }

    public SeekParameters(final long timeUs, final boolean isSync) {
        this.timeUs = timeUs;
        this.isSync = isSync;
    }
}
