/*
 * Handles a dialog button for DownloadActivity. Mode 0 shows a non-error status only while a
 * permission request is pending, and every other mode resets the activity.
 */
package cn.obdador.player;

import android.content.DialogInterface;

public final class DownloadDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final DownloadActivity activity;

    public DownloadDialogListener(DownloadActivity a, int m) {
        this.mode = m;
        this.activity = a;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        switch(mode) {
            case 0:
                if (activity.permissionRequest != null) {
                    activity.showStatus("下载尚未开始，可稍后重新选择。", false);
                }
                break;
            default:
                activity.reset();
                break;
        }
    }
}
