package cn.obdador.player;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;

/**
 * Completes a replacement: once the old download with the request's id is gone, the new request is
 * added and downloads are resumed.
 */
public final class RemovalListener implements DownloadManager.Listener {
    public final DownloadRequest request;

    public RemovalListener(DownloadRequest request) {
        this.request = request;
    }

    @Override
    public final void onDownloadRemoved(DownloadManager manager, Download download) {
        if (!download.request.id.equals(request.id)) return;
        manager.removeListener(this);
        DownloadHelper helper = DownloadHelper.instance;
        DownloadService.sendAddDownload(helper.appContext, OfflineDownloadService.class, request, 0, true);
        DownloadService.sendResumeDownloads(helper.appContext, OfflineDownloadService.class, true);
    }
}
