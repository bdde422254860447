/*
 * Carries out one action on a single video id, chosen by the action code. Code 0 opens
 * PlayerActivity with the id as the "offline" extra, and code 1 passes the id with argument 1 to
 * u0.t_2.e. Code 2 checks free space and then asks for confirmation, and any other code acts on
 * the stored download for the id. Code 2 leads to code 3 by handing a new task to runAfterConfirm,
 * so the space check always happens before the confirmation.
 */
package app.download;

import android.content.Context;
import android.content.Intent;

import cn.obdador.player.DownloadActivity;
import cn.obdador.player.PlayerActivity;

public final class DownloadActionTask implements Runnable {
    public final int action;
    public final DownloadActivity activity;
    public final String videoId;

    public DownloadActionTask(DownloadActivity activity, String videoId, int action) {
        this.action = action;
        this.activity = activity;
        this.videoId = videoId;
    }

    @Override
    public final void run() {
        int action = this.action;
        String videoId = this.videoId;
        DownloadActivity activity = this.activity;
        switch (action) {
            case 0:
                int i = DownloadActivity.INITIAL_GENERATION;
                activity.getClass();
                activity.startActivity(new Intent(activity, PlayerActivity.class).putExtra("offline", videoId));
                return;
            case 1:
                int i2 = DownloadActivity.INITIAL_GENERATION;
                try {
                    u0.t_2.e((Context) activity.downloadController.context, videoId, 1, false);
                    return;
                } catch (RuntimeException e) {
                    activity.showToast("操作暂时未完成，请保持 App 在前台后重试");
                    return;
                }
            case 2:
                // With too little free storage the user is told to keep at least 100 MB free, and
                // no confirmation is shown.
                if (!activity.downloadController.hasFreeSpace()) {
                    activity.showToast("存储空间不足，请至少保留 100 MB 空闲空间");
                    return;
                }
                activity.runAfterConfirm(new DownloadActionTask(activity, videoId, 3));
                return;
            default:
                int i3 = DownloadActivity.INITIAL_GENERATION;
                try {
                    DownloadController downloadController = activity.downloadController;
                    Context context = (Context) downloadController.context;
                    u0.c_2 download = downloadController.findDownload(videoId);
                    // An id with no matching download does nothing and shows no message.
                    if (download != null) {
                        // State 4 is a failed download: remove it, otherwise restart it
                        if (download.b == 4) {
                            u0.t_2.c(context, download.a);
                        } else {
                            u0.t_2.e(context, videoId, 0, true);
                        }
                        u0.t_2.d(context);
                        return;
                    }
                    return;
                } catch (RuntimeException e2) {
                    activity.showToast("操作暂时未完成，请保持 App 在前台后重试");
                    return;
                }
        }
    }
}
