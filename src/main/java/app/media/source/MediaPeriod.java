/*
 * Contract for one playable period. prepare takes a PeriodCallback whose onPrepared receives the
 * period. The other methods expose track groups, buffered position, seeking, buffer discarding and
 * track selection. Selection fills parallel arrays of selections, retain flags, streams and reset
 * flags at a given position.
 */
package app.media.source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.media.n1_2;
import app.media.source.b1_2;
import app.media.source.d1_2;
import app.media.source.i1;
import z0.t_2;

public interface MediaPeriod extends d1_2 {
    /**
     * By default no stream keys are reported, whatever selections are passed. The returned list is
     * the shared immutable empty list.
     */
    default List getStreamKeys(ArrayList trackSelections) {
        return Collections.EMPTY_LIST;
    }

    void prepare(PeriodCallback callback, long positionUs);

    i1 getTrackGroups();

    long getBufferedPositionUs();

    long getAdjustedSeekPositionUs(long positionUs, n1_2 seekParameters);

    void maybeThrowPrepareError();

    long seekToUs(long positionUs);

    void discardBuffer(long positionUs);

    long selectTracks(t_2[] selections, boolean[] mayRetainStreamFlags,
                      b1_2[] streams, boolean[] streamResetFlags, long positionUs);
}
