/*
 * Single-method contract for any component that can be told to stop.
 */
package app.media.source;

public interface Stoppable {
    void stop();
}
