package cn.obdador.player;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.scheduler.Requirements;

/**
 * Keeps the download list in step with the manager: progress goes to the bound rows at once, while
 * a new, removed or state-changed download reloads the page.
 */
public final class DownloadListener implements DownloadManager.Listener {
    public final DownloadActivity activity;

    public DownloadListener(DownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
        activity.refreshTaskViews();
        Download shown = null;
        for (Download task : activity.tasks) {
            if (task.request.id.equals(download.request.id)) shown = task;
        }
        // The row buttons depend on the state, so a new state needs a rebind.
        if (shown == null || shown.state != download.state) activity.scheduleRefresh();
    }

    @Override
    public final void onDownloadRemoved(DownloadManager manager, Download download) {
        activity.scheduleRefresh();
    }

    @Override
    public final void onDownloadsPausedChanged(DownloadManager manager, boolean downloadsPaused) {
        activity.scheduleRefresh();
    }

    @Override
    public final void onRequirementsStateChanged(DownloadManager manager, Requirements requirements, int notMetRequirements) {
        activity.refreshTaskViews();
    }
}
