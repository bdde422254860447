/*
 * Wraps one of seven DownloadActivity operations in a Runnable chosen by action, so it can be
 * handed to code that only runs Runnables, such as the dialog listener above.
 */
package app.download;

import android.content.Intent;

import cn.obdador.player.DownloadActivity;
import cn.obdador.player.LoginActivity;

public final class DownloadActionRunnable implements Runnable {
    public final DownloadActivity activity;
    public final int action;

    public DownloadActionRunnable(DownloadActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            // Actions 0 and 1 both retry startParse with the activity's pending JSON and replacing
            // flag, and differ only in the last argument, false versus true.
            case 0:
                activity.startParse(activity.pendingJson, activity.replacing, false);
                break;
            case 1:
                activity.startParse(activity.pendingJson, activity.replacing, true);
                break;
            case 2:
                activity.startActivity(new Intent(activity, LoginActivity.class));
                break;
            case 3:
                activity.finish();
                break;
            case 4:
                activity.startDownload();
                break;
            case 5:
                activity.enqueueDownload();
                break;
            default:
                // The flag is set before startDownload so that call already sees it as true.
                activity.meterApproved = true;
                activity.startDownload();
                break;
        }
    }
}
