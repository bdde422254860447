/*
 * Dialog click handler with the same two actions as the cancel listener: mode 0 shows a status
 * message only while a request is pending, and any other mode resumes the pending selection.
 */
package app.download;

import android.content.DialogInterface;

import cn.obdador.player.DownloadActivity;

public final class DownloadDialogClickListener implements DialogInterface.OnClickListener {
	public final int mode;
	public final DownloadActivity activity;

	public DownloadDialogClickListener(DownloadActivity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}

	@Override public final void onClick(DialogInterface dialog, int which) {
		int mode = this.mode;
		DownloadActivity activity = this.activity;
		switch (mode) {
			case 0:
				if (activity.pendingRequest != null) {
					activity.showStatus("下载尚未开始，可稍后重新选择。", false);
				}
				break;
			default:
				activity.resumePendingSelection();
		}
	}
}
