/*
 * Iterates one of four sources chosen by kind: a wrapped iterator with a count of leading elements
 * to skip (0), an IndexedList (1), a ViewGroup's children (2), or an Object array (3 and any other
 * value). index is the read cursor for kinds 1 to 3 but the remaining skip count for kind 0. Only
 * the ViewGroup kind supports remove, which deletes the child last returned by next.
 */
package app.iter;

import android.view.View;
import android.view.ViewGroup;

import java.util.Iterator;
import java.util.NoSuchElementException;

import lists.IndexedList;
import markers.ReadOnlyMarker;
import runtime.Checks;

public class SourceIterator implements Iterator, ReadOnlyMarker {

    public final int kind;

    public final Object source;
    public int index;

    public SourceIterator(Object source, int kind) {
        this.kind = kind;
        this.source = source;
    }

    public SourceIterator(Object[] array) {
        this.kind = 3;
        Checks.checkNotNull(array, "array");
        this.source = array;
    }

    /**
     * The offset is not applied here; the leading elements are consumed lazily by the first
     * hasNext or next.
     */
    public SourceIterator(IterableHolder wrapper) {
        this.kind = 0;
        this.source = wrapper.iterable.iterator();
        this.index = wrapper.offset;
    }

    @Override
    public final boolean hasNext() {
        switch (kind) {
            case 2:
            return this.index < ((ViewGroup) this.source).getChildCount();
            default:
            return this.index < ((Object[]) this.source).length;
            case 1:
            return this.index < ((IndexedList) this.source).size();
            case 0:
            // Skip the remaining leading elements first.
            Iterator<?> e = ((Iterator<?>) this.source);

            // Example: offset 2 over [a, b, c] consumes a and b here and leaves index 0, so the
            // following next returns c; a source shorter than the offset simply reports no
            // elements.
            while (this.index > 0 && e.hasNext()) {
                e.next();
                --this.index;
            }

            return e.hasNext();
        }
    }

    @Override
    public final Object next() {
        switch (kind) {
            case 2:
            // index advances even when the child is missing, so a failed call still moves the
            // cursor one past the end.
            int i = this.index++;
            View child = ((ViewGroup) this.source).getChildAt(i);
            if (child == null) {
                throw new IndexOutOfBoundsException();
            } else {
                return child;
            }
            default:
            try {
                Object[] source = (Object[]) this.source;
                Object result = source[this.index++];
                return result;
            } catch (ArrayIndexOutOfBoundsException ex) {
                // Undoes the post-increment so index stays at the array length after a failed call
                // and hasNext keeps returning false.
                this.index--;
                throw new NoSuchElementException(ex.getMessage());
            }

            case 1:
            if (!this.hasNext()) {
                throw new NoSuchElementException();
            } else {
                return ((IndexedList) this.source).get(this.index++);
            }
            case 0:
            final Iterator<?> e = ((Iterator<?>) this.source);

            while (this.index > 0 && e.hasNext()) {
                e.next();
                --this.index;
            }

            return e.next();
        }
    }

    @Override
    public final void remove() {
        switch (kind) {
            case 2:
            // After next returned child i, index is i + 1; decrementing removes exactly that
            // child, and the following next reads the child that slid into slot i.
            int i = --this.index;
            ((ViewGroup) this.source).removeViewAt(i);
            return;
            case 1:
            throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            case 3:
            throw new UnsupportedOperationException("Operation is not supported for read-only collection");

            default:
            throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }
}
