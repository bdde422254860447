package cn.obdador.player;

/**
 * One immutable snapshot of the update flow. Statuses: 1 idle, 2 checking, 3 up to date, 4 update
 * found, 5 downloading, 6 verifying, 7 ready to install, 8 error, 9 cancelled.
 */
public final class UpdateState {
    public final int status;
    public final UpdateInfo info;
    public final long bytes;
    public final String message;

    public UpdateState(int status, UpdateInfo info, long bytes, String message) {
        this.status = status;
        this.info = info;
        this.bytes = bytes;
        this.message = message;
    }

    /** Checking, downloading and verifying keep the worker busy. */
    public boolean isBusy() {
        return status == 2 || status == 5 || status == 6;
    }
}
