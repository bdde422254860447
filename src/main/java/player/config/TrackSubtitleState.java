/*
 * Holds per-track subtitle state: fixed track and session ids, five empty SparseArray caches
 * created with the object, and a config and output that stay null until assigned.
 */
package player.config;

import android.util.SparseArray;

import subtitle.SubtitleOutput;

public final class TrackSubtitleState {
    /**
     * Not final and never set in the constructor.
     */
    public BufferConfig bufferConfig;
    public SubtitleOutput sink;
    public final int trackId;
    public final int sessionId;
    public final SparseArray fontCache;
    public final SparseArray styleCache;
    public final SparseArray glyphCache;
    public final SparseArray bitmapCache;
    public final SparseArray eventCache;

    public TrackSubtitleState(int trackId, int sessionId) {
        this.trackId = trackId;
        this.sessionId = sessionId;
        this.fontCache = new SparseArray();
        this.styleCache = new SparseArray();
        this.glyphCache = new SparseArray();
        this.bitmapCache = new SparseArray();
        this.eventCache = new SparseArray();
    }
}
