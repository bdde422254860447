package cn.obdador.player;

import okhttp3.Call;

/**
 * The mode picks the action: 0 finishes the activity, 1 installs, downloads or checks, 2 cancels,
 * and any other value resumes a pending install.
 */
public final class UpdateTask implements Runnable {
    public final UpdateActivity activity;
    public final int mode;

    public UpdateTask(UpdateActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void run() {
        UpdateManager manager = activity.updateManager;
        switch (mode) {
            case 0:
                activity.finish();
                break;
            case 1: {
                UpdateState state = manager.state;
                if (state.status == 7) {
                    activity.startInstall();
                } else if (state.info != null) {
                    // The state is re-read, so a second tap during a download starts nothing.
                    if (!state.isBusy()) {
                        // Each start takes a fresh request id; cancel moves the counter on too.
                        int token = manager.requestCounter.incrementAndGet();
                        manager.notifyState(5, state.info, 0L, "正在下载安装包…");
                        manager.worker.execute(new DownloadRunnable(manager, token, state.info));
                    }
                } else {
                    manager.checkForUpdates(null);
                }
                break;
            }
            case 2: {
                if (manager.state.isBusy()) {
                    manager.requestCounter.incrementAndGet();
                    Call call = manager.listener;
                    if (call != null) {
                        call.cancel();
                    }
                    manager.notifyState(9, manager.state.info, 0L, "已取消，可稍后继续");
                }
                break;
            }
            default:
                UpdateActivity.resumePendingInstall(activity);
        }
    }
}
