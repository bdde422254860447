/*
 * Holds reader state and an 8-byte scratch buffer used to turn fixed-length byte runs from the
 * input into unsigned big-endian numbers.
 */
package app.media.extractor;

import app.store.FavoriteStore;

import e1.o_2;

import java.util.ArrayDeque;

import app.media.extractor.e_2;

public final class ElementReader {
    public final byte[] buffer = new byte[8];
    public final ArrayDeque masterStack = new ArrayDeque<>();
    public final e_2 scratch = new e_2();
    public int depth;
    public long elementSize;
    public int state;
    public FavoriteStore trackOutput;

    /** Reads {@code byteCount} bytes from the input as one big-endian unsigned number. */
    public final long readBigEndian(o_2 input, int byteCount) {
        byte[] buffer = this.buffer;
        int index = 0;
        input.readFully(buffer, 0, byteCount);
        long value = 0L;
        for (; index < byteCount; index++) {
            // byteCount can be at most 8, the buffer size. Masking with 0xff stops sign extension,
            // so bytes 0x01 0xFF give 511, not 255 - 1 = 254 ... the unmasked value would be
            // negative.
            value = value << 8 | buffer[index] & 0xff;
        }
        return value;
    }
}
