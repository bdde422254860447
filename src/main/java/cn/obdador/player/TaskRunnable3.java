package cn.obdador.player;

import config.PlayerBuilderConfig;
import offline.DownloadPreparer;
import session.SessionController;

/**
 * Runs one deferred call chosen by kind, forwarding flag. Kind 0 calls fetchLibrary, kind 1 calls
 * setActive, and anything else calls onPrepared. target must match the kind, or the cast throws
 * ClassCastException.
 */
public final class TaskRunnable3
implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;

    public TaskRunnable3(int kind, Object target, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ((DownloadController)target).fetchLibrary(flag);
                break;
            }
            case 1: {
                ((SessionController)((PlayerBuilderConfig)target).controller).setActive(flag);
                break;
            }
            default: {
                DownloadPreparer preparer = (DownloadPreparer)target;
                preparer.callback.onPrepared(preparer, flag);
            }
        }
    }
}
