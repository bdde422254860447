/*
 * Keeps one message per download in the owner's preferences, keyed by the string h of each task's
 * request. Callback c removes the entry. d stores a fixed notice when the task status is 4,
 * removes the entry when it is 3 and leaves it untouched for any other status.
 */
package app.download;

import android.content.SharedPreferences;

public final class DownloadStatusListener implements u0.k_2 {
	public final DownloadController owner;

	public DownloadStatusListener(DownloadController downloadController) {
		this.owner = downloadController;
	}

	@Override
	public final void c(u0.m_2 manager, u0.c_2 task) {
		SharedPreferences sp = (SharedPreferences) owner.prefs;
		SharedPreferences.Editor editor = sp.edit();
		u0.q_2 downloadRequest = task.a;
		String id = downloadRequest.h;

		editor.remove(id).apply();
		return;
	}

	@Override
	public final void d(u0.c_2 task) {
		String notice;
		SharedPreferences sp = (SharedPreferences) owner.prefs;
		int status = task.b;
		u0.q_2 downloadRequest = task.a;
		if (status == 4) {
			notice = "下载中断。检查网络后继续；若地址过期，可重新解析片源。";
			sp.edit().putString(downloadRequest.h, notice).apply();
			return;
		}
		if (status == 3) {
			SharedPreferences.Editor editor = sp.edit();
			String taskId = downloadRequest.h;
			editor.remove(taskId).apply();
		}
	}
}
