package cn.obdador.player;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.HashMap;

/**
 * Mode 1 handles the storage check and chains a lookup handled by mode 0. Mode 0 adds or replaces
 * the download. Other modes handle a separate space check keyed by checkGeneration.
 */
public final class DownloadResultHandler implements LoadCallback {
   public final Object payload;
   public final DownloadActivity activity;
   public final int downloadId;
   public final int mode;

   public DownloadResultHandler(DownloadActivity activity, int downloadId, Object payload, int mode) {
      this.mode = mode;
      this.activity = activity;
      this.downloadId = downloadId;
      this.payload = payload;
   }

   @Override
   public final void onResult(Object result, String error) {
      int mode = this.mode;
      Object payload = this.payload;
      int downloadId = this.downloadId;
      DownloadActivity activity = this.activity;
      switch (mode) {
         case 0: {
            y0.o_2 request = (y0.o_2) payload;
            y0.c_2 existing = (y0.c_2) result;
            // These are cleared before the staleness check, so even a superseded lookup releases
            // the in-progress flag.
            activity.findTask = null;
            activity.enqueueInProgress = false;
            // Acts only if this result still belongs to the current, active request.
            if (activity.isCurrentRequest(downloadId) && activity.active && activity.pendingRequest == request) {
               if (error != null) {
                  activity.showError(error, false);
               } else {
                  try {
                     if (activity.replaceExisting && existing != null) {
                        // Remove the existing download first; the listener takes over once it is gone
                        OfflineDownloads downloads = activity.offlineDownloads;
                        RemovalListener listener = new RemovalListener(request);
                        y0.k_2 manager = downloads.downloadManager;
                        // The listener is registered before the remove intent goes out. If sending
                        // throws, it is unregistered and the outer catch reports the error.
                        manager.d.add(listener);
                        try {
                           String contentId = request.i;
                           Context context = downloads.context;
                           HashMap helpers = y0.q_2.o;
                           Intent intent = new Intent(context, OfflineDownloadService.class)
                                   .setAction("androidx.media3.exoplayer.downloadService.action.REMOVE_DOWNLOAD")
                                   .putExtra("foreground", true).putExtra("content_id", contentId);
                           String deviceInfo = h0.d0_2.a;
                           // API 26+ needs startForegroundService to start the service from the
                           // background. The "foreground" extra goes with it.
                           if (Build.VERSION.SDK_INT >= 26) {
                              context.startForegroundService(intent);
                           } else {
                              context.startService(intent);
                           }
                        } catch (RuntimeException e) {
                           manager.d.remove(listener);
                           throw e;
                        }
                     } else {
                        Context context = activity.offlineDownloads.context;
                        HashMap helpers = y0.q_2.o;
                        Intent intent = new Intent(context, OfflineDownloadService.class)
                                .setAction("androidx.media3.exoplayer.downloadService.action.ADD_DOWNLOAD")
                                .putExtra("foreground", true).putExtra("download_request", request)
                                .putExtra("stop_reason", 0);
                        String deviceInfo = h0.d0_2.a;
                        int sdk = Build.VERSION.SDK_INT;
                        if (sdk >= 26) {
                           context.startForegroundService(intent);
                        } else {
                           context.startService(intent);
                        }
                        Intent resumeIntent = new Intent(context, OfflineDownloadService.class)
                                .setAction("androidx.media3.exoplayer.downloadService.action.RESUME_DOWNLOADS")
                                .putExtra("foreground", true);
                        if (sdk >= 26) {
                           context.startForegroundService(resumeIntent);
                        } else {
                           context.startService(resumeIntent);
                        }
                     }
                     // Pending state is cleared only after every intent was sent without an
                     // exception.
                     activity.pendingRequest = null;
                     activity.pendingSelection = null;
                     activity.optionsContainer.removeAllViews();
                     activity.refreshDownloads();
                     activity.showToast("\u5df2\u52a0\u5165\u79bb\u7ebf\u4e0b\u8f7d");
                  } catch (RuntimeException e) {
                     activity.pendingRequest = null;
                     activity.showError("\u6682\u65f6\u65e0\u6cd5\u542f\u52a8\u540e\u53f0\u4e0b\u8f7d\uff0c\u8bf7\u4fdd\u6301 App \u5728\u524d\u53f0\u540e\u91cd\u8bd5\u3002",
                             false);
                  }
               }
            }
            return;
         }
         case 1: {
            y0.o_2 request = (y0.o_2) payload;
            Boolean enoughSpace = (Boolean) result;
            activity.storageCheckTask = null;
            if (activity.isCurrentRequest(downloadId) && activity.active && activity.pendingRequest == request) {
               // An error or a result other than TRUE fails the check; an error message takes
               // precedence over the default text.
               if (error == null && Boolean.TRUE.equals(enoughSpace)) {
                  OfflineDownloads downloads = activity.offlineDownloads;
                  String contentId = request.i;
                  // Chains into mode 0 with the same id and request, so the lookup result passes
                  // the same staleness check.
                  DownloadResultHandler handler = new DownloadResultHandler(activity, downloadId, request, 0);
                  activity.findTask = BackgroundTasks.submit("find", new a1.k0_2(downloads, contentId, 3), handler);
               } else {
                  activity.enqueueInProgress = false;
                  activity.showError(error == null
                          ? "\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3\uff0c\u8bf7\u6e05\u7406\u7a7a\u95f4\u540e\u91cd\u8bd5\u3002"
                          : error, false);
               }
            } else {
               // Stale results still release the in-progress flag.
               activity.enqueueInProgress = false;
            }
            return;
         }
         default: {
            String target = (String) payload;
            Boolean enoughSpace = (Boolean) result;
            // Staleness here is judged by checkGeneration, not by the pending request.
            if (activity.active && downloadId == activity.checkGeneration) {
               if (error == null && Boolean.TRUE.equals(enoughSpace)) {
                  activity.runTask(new androidx.activity.l_2(activity, target, downloadId, 3));
               } else {
                  activity.showToast(error == null
                          ? "\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3\uff0c\u8bf7\u81f3\u5c11\u4fdd\u7559 100 MB \u7a7a\u95f2\u7a7a\u95f4"
                          : error);
               }
            }
            return;
         }
      }
   }
}
