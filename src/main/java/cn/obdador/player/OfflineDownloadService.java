package cn.obdador.player;

import android.app.NotificationManager;
import android.os.Build;

import java.util.List;

import download.DownloadItem;
import download.DownloadManager;
import download.DownloadService;

public final class OfflineDownloadService extends DownloadService {
    @Override
    public final void onCreate() {
        // Notification channels exist only on API 26 and later. The channel is created before the
        // base service starts.
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager.class).createNotificationChannel(DownloadNotifications.createChannel());
        }
        super.onCreate();
    }

    @Override
    public final void onTimeout(int startId, int fgsType) {
        DownloadTask task = DownloadTask.getInstance(this);
        DownloadManager manager = task.manager;
        DownloadManager full = task.manager;
        for (DownloadItem item : (List<DownloadItem>) manager.downloads) {
            if (item.stopReason == 0 && item.state != 5) {
                full.setStopReason(item.request.id, 2);
            }
        }
        full.setPaused(true);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }
}
