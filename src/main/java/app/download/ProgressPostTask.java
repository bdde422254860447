/*
 * In mode 0 this Runnable only re-posts itself as mode 1 to the main looper. The mode-1 step,
 * which calls e on the owner's manager with the task's id and 3, therefore always runs on the main
 * thread.
 */
package app.download;

import android.os.Handler;
import android.os.Looper;

public final class ProgressPostTask implements Runnable {
	public final int mode;
	public final DownloadController owner;
	public final u0.q_2 task;

	public ProgressPostTask(DownloadController downloadController, u0.q_2 downloadTask, int mode) {
		this.mode = mode;
		this.owner = downloadController;
		this.task = downloadTask;
	}

	@Override public final void run() {
		switch (mode) {
			case 0:
				new Handler(Looper.getMainLooper()).post(new ProgressPostTask(this.owner, task, 1));
				return;
			default:
				DownloadController downloadController = owner;
				String taskId = this.task.h;

				((u0.m_2) downloadController.manager).e(taskId, 3);
				return;
		}
	}
}
