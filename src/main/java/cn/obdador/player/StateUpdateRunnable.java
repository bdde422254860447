/*
 * Applies to the overlay a display state with one of its two values replaced, keeping the rest.
 */
package cn.obdador.player;

public final class StateUpdateRunnable implements Runnable {
    public final int kind;

    public final DisplaySettingsOverlay owner;
    public final int value;

    public StateUpdateRunnable(
        final DisplaySettingsOverlay owner,
        final int value,
        final int kind
    ) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void run() {

        // Kind 0 replaces left and any other kind replaces right, keeping flag; with state (1, 2,
        // true) and value 5, kind 0 applies (5, 2, true) and kind 1 applies (1, 5, true).
        switch(this.kind) {
            case 0: {
                final DisplaySettingsOverlay owner = this.owner;
                final TrackKey selection = new TrackKey(value, owner.displayState.right, owner.displayState.flag);
                owner.applyState(selection);
                break;
            }

            default: {
                final DisplaySettingsOverlay owner = this.owner;
                final TrackKey selection = new TrackKey(owner.displayState.left, value, owner.displayState.flag);
                owner.applyState(selection);
            }
        }
    }
}
