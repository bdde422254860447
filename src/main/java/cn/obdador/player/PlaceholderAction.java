package cn.obdador.player;

/** Action of a button whose click listener is set right after it is built; it does nothing. */
public final class PlaceholderAction implements Runnable {
    public final int kind;

    public PlaceholderAction(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
    }
}
