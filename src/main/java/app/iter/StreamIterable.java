/*
 * A read-only Iterable over an IterableSource; every iterator() call builds a fresh ChildIterator
 * over the same source, so the sequence can be walked more than once.
 */
package app.iter;

import java.util.Iterator;

import markers.ReadOnlyMarker;
import sequence.ChildIterator;
import sequence.IterableSource;

public final class StreamIterable implements Iterable, ReadOnlyMarker {

    public final IterableSource source;

    public StreamIterable(IterableSource sequence) {
        this.source = sequence;
    }

    @Override
    public final Iterator iterator() {
        return new ChildIterator(this.source);
    }
}
