/*
 * Runnable whose mode picks an UpdateActivity action: 0 finishes, 1 installs, downloads or checks
 * depending on the update state, 2 cancels a busy update, and any other mode resumes a pending
 * install.
 */
package cn.obdador.player;

import okhttp3.Call;

public final class UpdateTask implements Runnable {
	public final int mode;
	public final UpdateActivity activity;

	public UpdateTask(UpdateActivity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}

	@Override public final void run() {
		switch (mode) {
			case 0:
				activity.finish();
				break;
			case 1: {
				UpdateState state = activity.updateManager.state;
				if (state.status == 7) {
					activity.startInstall();
				} else if (state.info != null) {
					UpdateManager manager = activity.updateManager;
					UpdateInfo info = manager.state.info;
					if (info != null && !manager.state.isBusy()) {
						// Each new download takes a fresh generation number, which is passed to
						// DownloadRunnable.
						int generation = manager.requestCounter.incrementAndGet();
						manager.notifyState(5, info, 0L, "正在下载安装包…");
						manager.worker.execute(new DownloadRunnable(manager, generation, info));
					}
				} else {
					activity.updateManager.checkForUpdates(null);
				}
				break;
			}
			case 2: {
				UpdateManager manager = activity.updateManager;
				if (manager.state.isBusy()) {
					// Cancelling also advances the counter, then cancels any stored call before
					// reporting status 9.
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
