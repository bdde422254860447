/*
 * Reacts to the choice in a download-quality dialog by turning the chosen index into a
 * DownloadRequest. The request is stored on the activity and the storage-space check is refreshed.
 * The stream session is closed whether or not building the request succeeds.
 */
package cn.obdador.player;

import android.content.DialogInterface;

public final class QualityLockListener implements DialogInterface.OnClickListener {
    public final DownloadActivity activity;
    public final int taskIndex;
    public final StreamSession selector;

    public QualityLockListener(DownloadActivity activity, int requestId, StreamSession selection) {
        this.activity = activity;
        this.taskIndex = requestId;
        this.selector = selection;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        StreamSession selection = selector;
        int mediaSelection = which;
        DownloadActivity downloadInfo = activity;
        // A click for a request that the activity no longer treats as current is ignored.
        if (!(activity).isCurrentRequest(taskIndex)) return;
        try {
            androidx.media3.exoplayer.offline.DownloadRequest info = selection.createDownloadInfo(mediaSelection);
            selection.close();
            downloadInfo.session2 = null;
            downloadInfo.permissionRequest = info;
            downloadInfo.refreshSpace();
        } catch (Exception e) {
            selection.close();
            downloadInfo.showStatus("无法锁定下载画质，请更换来源。", false);
        }
    }
}
