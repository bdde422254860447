/*
 * Handles a cancelled dialog in DownloadActivity; the mode fixed at construction chooses the
 * response.
 */
package cn.obdador.player;

import android.content.DialogInterface;

public final class DownloadCancelListener implements DialogInterface.OnCancelListener {
    public final DownloadActivity activity;
    public final int mode;

    public DownloadCancelListener(DownloadActivity downloadActivity, int mode) {
        this.mode = mode;
        this.activity = downloadActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        int mode = this.mode;
        DownloadActivity downloadActivity = this.activity;
        switch (mode) {
            case 0:
                // Mode 0 shows a not-yet-started status only while a permission request is
                // pending, and otherwise does nothing.
                if (downloadActivity.permissionRequest != null) downloadActivity.showStatus("下载尚未开始，可稍后重新选择。", false);
                return;
            default: {
                // Any other mode resets the download activity.
                downloadActivity.reset();
                return;
            }
        }
    }
}
