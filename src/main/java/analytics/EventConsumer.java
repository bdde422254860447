/*
 * Dispatches a listener event for one of many numbered kinds, chosen at construction. Whatever the
 * kind, onItem casts the item to AnalyticsListener and only calls getClass on it, so no listener
 * method is invoked. An item of another type fails with ClassCastException, and a null item fails
 * with NullPointerException.
 */
package analytics;

import app.async.ItemListener;

/**
 * Listener event for one of several event kinds; every kind only requires a listener.
 */
public final class EventConsumer implements ItemListener {
    /**
     * Set once in the constructor. Values outside 0 to 28 take the default branch, which behaves
     * the same as every numbered case.
     */
    final private int kind;

    /**
     * Any int is accepted; no range check is made.
     */
    public EventConsumer(final int kind) {
        this.kind = kind;
    }

    @Override
    public void onItem(final Object item) {
        // The cast happens before the switch, so a wrong item type fails for every kind, including
        // those handled by the default branch.
        final AnalyticsListener listener = (AnalyticsListener) item;
        switch (this.kind) {
            case 0:
                listener.getClass();
                break;
            case 1: listener.getClass();
                break;
            case 2: listener.getClass();
                break;
            case 3: listener.getClass();
                break;
            case 4: listener.getClass();
                break;
            case 5: listener.getClass();
                break;
            case 6: listener.getClass();
                break;
            case 7: listener.getClass();
                break;
            case 8: listener.getClass();
                break;
            case 9: listener.getClass();
                break;
            case 10: listener.getClass();
                break;
            case 11: listener.getClass();
                break;
            case 12: listener.getClass();
                break;
            case 13: listener.getClass();
                break;
            case 14: listener.getClass();
                break;
            case 15: listener.getClass();
                break;
            case 16: listener.getClass();
                break;
            case 17: listener.getClass();
                break;
            case 18: listener.getClass();
                break;
            case 19: listener.getClass();
                break;
            case 20: listener.getClass();
                break;
            case 21: listener.getClass();
                break;
            case 22: listener.getClass();
                break;
            case 23: listener.getClass();
                break;
            case 24: listener.getClass();
                break;
            case 25: listener.getClass();
                break;
            case 26: listener.getClass();
                break;
            case 27: listener.getClass();
                break;
            case 28: listener.getClass();
                break;
            default:
                listener.getClass();
                break;
        }
    }
}
