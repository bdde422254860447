/*
 * Runs one download-screen action for a single path, chosen by kind. The background case passes
 * the activity's current stopCount, together with the path, to the DownloadResultHandler that
 * receives the result.
 */
package cn.obdador.player;

import android.content.Intent;

/**
 * Kind 0 plays the offline file, kind 1 pauses the download with stop reason 1, and any other kind submits
 * background work.
 */
public final class DownloadTask implements Runnable {
    public final int kind;
    public final DownloadActivity activity;
    public final String path;

    public DownloadTask(DownloadActivity activity, String path, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.path = path;
    }

    @Override
    public void run() {
        int kind = this.kind;
        String path = this.path;
        DownloadActivity activity = this.activity;
        switch (kind) {
            case 0: {
                activity.startActivity(new Intent(activity, PlayerActivity.class).putExtra("offline", path));
                break;
            }
            case 1: {
                try {
                    // With foreground set to false, the request goes to the service without a
                    // foreground start; a RuntimeException from the call becomes a toast asking
                    // the user to keep the app in front.
                    androidx.media3.exoplayer.offline.DownloadService.sendSetStopReason(activity.downloader.appContext, OfflineDownloadService.class, path, 1, false);
                } catch (RuntimeException e) {
                    activity.showToast("操作暂时未完成，请保持 App 在前台后重试");
                }
                break;
            }
            default: {
                // Capture stopCount at submission so the handler is built with the value current
                // at that moment.
                int epoch = activity.stopCount;
                DownloadHelper downloadHelper = activity.downloader;
                DownloadResultHandler dispatcher = new DownloadResultHandler(activity, epoch, path, 2);
                // The work runs under the name "space" through CallbackDispatcher kind 5, and the
                // handler built with kind 2 receives its outcome.
                TaskExecutor.submit("space", new CallbackDispatcher(downloadHelper, 5), dispatcher);
                break;
            }
        }
    }
}
