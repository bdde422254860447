/*
 * Immutable record of an index, a start, an end, an enabled flag, a label and a tag. The
 * constructor stores each argument unchanged but takes the tag before the label.
 */
package model;

public final class Range {
    public final int index, start, end;
    public final boolean enabled;
    public final String label, tag;

    public Range(int index, int mStart, int mEnd, String tag, String label, boolean enabled) {
        this.tag = tag;
        this.index = index;
        this.enabled = enabled;
        this.label = label;
        this.start = mStart;
        this.end = mEnd;
    }
}
