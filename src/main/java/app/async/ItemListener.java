/*
 * Receives each entry's listener object when BackgroundTask kind 0 marks it pending.
 */
package app.async;

public interface ItemListener {
    void onItem(Object item);
}
