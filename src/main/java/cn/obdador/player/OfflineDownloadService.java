/*
 * Runs media3's download service on the DownloadManager shared through DownloadHelper. It shows a
 * progress notification on the "offline-downloads" channel, which it creates on API 26 and later
 * before the base service starts. When the system ends the foreground time, onTimeout tags active
 * downloads, pauses them and stops the service.
 */
package cn.obdador.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Build;

import java.util.List;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadNotificationHelper;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.Scheduler;

public final class OfflineDownloadService extends DownloadService {
    public OfflineDownloadService() {
        // 1 is the id of the foreground notification the base class posts.
        super(1);
    }

    @Override
    public final DownloadManager getDownloadManager() {
        return DownloadHelper.getInstance(this).downloadManager;
    }

    @Override
    public final Scheduler getScheduler() {
        // With no scheduler, the library schedules no restart of this service for when download
        // requirements are met again.
        return null;
    }

    @Override
    public final Notification getForegroundNotification(List<Download> downloads, int notMetRequirements) {
        return new DownloadNotificationHelper(this, "offline-downloads").buildProgressNotification(this,
                android.R.drawable.stat_sys_download, null, null, downloads, notMetRequirements);
    }

    @Override
    public final void onCreate() {
        // Notification channels exist only from API 26, and this one must exist before
        // super.onCreate can post the foreground notification.
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager.class).createNotificationChannel(CompatHelper.createDownloadChannel());
        }
        super.onCreate();
    }

    @Override
    public final void onTimeout(int startId, int fgsType) {
        DownloadHelper task = DownloadHelper.getInstance(this);
        DownloadManager manager = task.downloadManager;
        DownloadManager full = task.downloadManager;
        // Each download with no stop reason that is not being removed gets stop reason 2, which
        // DownloadActivity shows as paused by the system. Downloads the user already stopped keep
        // their own reason.
        for (Download item : manager.getCurrentDownloads()) {
            if (item.stopReason == 0 && item.state != 5) {
                full.setStopReason(item.request.id, 2);
            }
        }
        full.pauseDownloads();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }
}
