/*
 * Receives a listener key with its flushed flag set from MessageHandler kind 0.
 */
package app.async;

import app.flags.EventFlags;

public interface ResultCallback {
    void onResult(Object key, EventFlags result);
}
