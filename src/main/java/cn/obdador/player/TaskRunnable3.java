package cn.obdador.player;

/**
 * Runs one deferred call chosen by kind, forwarding flag. Kind 0 calls fetchLibrary. target must
 * match the kind, or the cast throws ClassCastException.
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
                ((MediaLibrarySync)target).fetchLibrary(flag);
                break;
            }
        }
    }
}
