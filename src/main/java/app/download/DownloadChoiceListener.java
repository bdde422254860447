/*
 * Dialog click handler that starts parsing the stored item on DownloadActivity. The second
 * startParse argument is always true; mode 0 passes false as the last argument and any other mode
 * passes true.
 */
package app.download;

import android.content.DialogInterface;

import cn.obdador.player.DownloadActivity;

import org.json.JSONObject;

public final class DownloadChoiceListener implements DialogInterface.OnClickListener {
	public final int mode;
	public final DownloadActivity activity;
	public final JSONObject data;

	public DownloadChoiceListener(DownloadActivity activity, JSONObject data, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.data = data;
	}

	@Override public final void onClick(DialogInterface dialog, int which) {
		int mode = this.mode;
		JSONObject data = this.data;
		DownloadActivity activity = this.activity;
		switch (mode) {
			case 0:
				activity.startParse(data, true, false);
				break;
			default:
				activity.startParse(data, true, true);
		}
	}
}
