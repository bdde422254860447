package cn.obdador.player;

/**
 * Applies a state posted from the worker on the main thread, unless a newer request has started
 * since.
 */
public final class SessionCheckTask implements Runnable {
    public final UpdateManager manager;
    public final int requestId;
    public final int status;
    public final UpdateInfo info;
    public final long bytes;
    public final String message;

    public SessionCheckTask(UpdateManager manager, int requestId, int status, UpdateInfo info, long bytes, String message) {
        this.manager = manager;
        this.requestId = requestId;
        this.status = status;
        this.info = info;
        this.bytes = bytes;
        this.message = message;
    }

    @Override
    public void run() {
        if (requestId == manager.requestCounter.get()) {
            manager.notifyState(status, info, bytes, message);
        }
    }
}
