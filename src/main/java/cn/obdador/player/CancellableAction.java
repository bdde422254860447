/*
 * Cancels an action once: the first call to cancel takes the pending token and callback under the
 * lock, then removes the token from TaskExecutor.executor and runs onCancel outside the lock, and
 * later calls return at once.
 */
package cn.obdador.player;

public final class CancellableAction {
    public volatile boolean cancelled;
    public Runnable onCancel;
    public Runnable token;

    public void cancel() {
        Runnable token;
        Runnable onCancel;
        synchronized (this) {
            if (this.cancelled) {
                return;
            }
            this.cancelled = true;
            token = this.token;
            this.token = null;
            onCancel = this.onCancel;
            this.onCancel = null;
        }
        if (token != null) {
            TaskExecutor.executor.remove(token);
        }
        if (onCancel != null) {
            onCancel.run();
        }
    }
}
