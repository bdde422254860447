package model;

import sources.SourceHandle;

/**
 * Holds a source and its name; the two int arguments are not kept.
 */
public final class SourceBinding implements Binding {
    public final SourceHandle source;
    public final String sourceName;

    /**
     * Both references are stored as given, unchecked, and either may be null.
     */
    public SourceBinding(SourceHandle source, int partition, int bindingUid, String sourceName) {
        this.source = source;
        this.sourceName = sourceName;
    }
}
