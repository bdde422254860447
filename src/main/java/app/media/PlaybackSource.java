/*
 * Contract for a playback source holding parameters, with duration and liveness.
 */
package app.media;

import app.core.PlaybackParams;

public interface PlaybackSource {
    default boolean isLive() {
        return false;
    }

    void attach(PlaybackParams holder);

    PlaybackParams getBuffer();

    long getDuration();
}
