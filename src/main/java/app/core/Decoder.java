/*
 * Declares a decoder that pushes its results to a Consumer. decodeBytes gathers them through an
 * ActionDispatcher of kind 0 into a ListTimelineIndex, and reset does nothing unless overridden.
 */
package app.core;

import app.async.Consumer;

import y2.d0_2;
import y2.g0_2;

public interface Decoder {
    void decodeInto(final byte[] data, final int offset, final int length, final SeekParameters options, final Consumer consumer);

    default TimelineIndex decodeBytes(final byte[] array, final int offset, final int length) {
        final d0_2 builder = g0_2.i();
        // Decoding starts at the given offset of the array.
        this.decodeInto(array, offset, length, SeekParameters.DEFAULT, new ActionDispatcher(builder, 0));
        return new ListTimelineIndex(builder.f());
    }

    default void reset() {
    }
}
