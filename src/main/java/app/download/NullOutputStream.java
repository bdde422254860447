/*
 * Discards every byte written to it, with `mode` choosing how strictly arguments are checked. Mode
 * 1 rejects a null array in both array writes and passes the requested range to
 * `PlayerUtils.checkPositionIndexes`. Mode 0 accepts any range. Other modes send whole-array
 * writes through `OutputStream`'s own `write(byte[])`.
 */
package app.download;

import java.io.IOException;
import java.io.OutputStream;

public final class NullOutputStream extends OutputStream {
    /**
     * Fixed at construction; it selects the branch taken by `toString` and by both array-taking
     * `write` methods.
     */
    public final int mode;

    public NullOutputStream(int mode) {
        super();
        this.mode = mode;
    }

    private final void discardByte(int b) {
    }

    private final void discardRange(byte[] b, int off, int len) {
    }

    private final void discardCount(int count) {
    }

    @Override
    public String toString() {
        switch (this.mode) {
            case 1:
                // Only mode 1 has this fixed description; every other mode uses the default object
                // string.
                return "ByteStreams.nullOutputStream()";
            default:
                return super.toString();
        }
    }

    @Override // java.io.OutputStream
    public final void write(int b) {
        switch (this.mode) {
            default:
                return;
        }
    }

    @Override // java.io.OutputStream
    public final void write(byte[] b, int off, int len) {
        switch (this.mode) {
            case 0:
                return;
            default:
                // Throws `NullPointerException` for a null array before any range arithmetic runs.
                b.getClass();
                // For example, `off` 2 and `len` 3 on a 4-byte array send the range 2 to 5 against
                // length 4.
                PlayerUtils.checkPositionIndexes(off, off + len, b.length);
                return;
        }
    }

    @Override // java.io.OutputStream
    public void write(byte[] b) throws IOException {
        switch (this.mode) {
            case 1:
                b.getClass();
                return;
            default:
                // `OutputStream.write(byte[])` calls `write(b, 0, b.length)`, so this lands in the
                // three-argument method above.
                super.write(b);
                return;
        }
    }
}
