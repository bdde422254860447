/*
 * Deferred step for a DisplaySettingsOverlay. Kind 0 dismisses it, and any other kind applies
 * DefaultInstanceHolder.DEFAULT_INSTANCE through applyState().
 */
package cn.obdador.player;

public final class DeferredCallback2 implements Runnable {
    public final int kind;
    public final DisplaySettingsOverlay target;

    public DeferredCallback2(DisplaySettingsOverlay target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                target.dismiss();
                return;
            default:
                target.getClass();
                target.applyState(DefaultInstanceHolder.DEFAULT_INSTANCE);
                return;
        }
    }
}
