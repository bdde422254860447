/*
 * Callback that receives the MediaPeriod once it has finished preparing.
 */
package app.media.source;

import app.media.source.c1_2;

public interface PeriodCallback extends c1_2 {
    void onPrepared(MediaPeriod period);
}
