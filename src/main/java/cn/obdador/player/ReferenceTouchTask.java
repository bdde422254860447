/*
 * Runnable whose run returns immediately for every value of unwind, so running it has no effect;
 * reset is private and empty.
 */
package cn.obdador.player;

public final class ReferenceTouchTask implements Runnable {
    public final int unwind;

    public ReferenceTouchTask(int unwind) {
        this.unwind = unwind;
    }

    @Override
    public final void run() {
        // Only reads the static state of the selected activity class
        switch (this.unwind) {
            case 0: {
                return;
            }
            case 1: {
                return;
            }
            case 2: {
                return;
            }
            default:
                return;
        }
    }

    private final void reset() {
    }
}
