/*
 * Adapts a source object into an iterable whose iterator depends on kind: kind 0 hands this
 * wrapper to a WrapperIterator, and any other kind casts source to a List and returns that list's
 * own iterator.
 */
package app.iter;

import java.util.Iterator;
import java.util.List;

public final class IterableWrapper implements IterableProvider {

    public final Object source;
    public final int kind;

    public IterableWrapper(Object source, int kind) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Iterator iterator() {
        switch (kind) {
            case 0:
            return new WrapperIterator(this);
            default:
            return ((List<?>) source).iterator();
        }
    }

}
