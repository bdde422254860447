/*
 * Receives results of background download tasks for DownloadActivity and turns them into UI
 * updates or media3 DownloadService intents aimed at OfflineDownloadService. Each handler carries
 * the request id (downloadId) and the payload it was created with, and ignores results that no
 * longer match the activity's current state. The storage-check result submits a lookup whose
 * handler is a new mode-0 instance with the same id and request, so one download passes through
 * mode 1 and then mode 0.
 */
package cn.obdador.player;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.HashMap;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;

import tasks.DownloadLookup;

/**
 * Mode 1 handles the storage check and chains a lookup handled by mode 0. Mode 0 adds or replaces
 * the download. Other modes handle a separate space check keyed by stopCount.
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
            DownloadRequest request = (DownloadRequest) payload;
            Download existing = (Download) result;
            // Both task markers are cleared before the staleness check, so even a stale lookup
            // releases the pending-query state.
            activity.findTask = null;
            activity.spaceQueryRunning = false;
            // The request must still be the activity's current one, the activity must be visible,
            // and permissionRequest must be the very same object, compared by identity; otherwise
            // the result is ignored.
            if (activity.isCurrentRequest(downloadId) && activity.visible && activity.permissionRequest == request) {
               if (error != null) {
                  activity.showStatus(error, false);
               } else {
                  try {
                     if (activity.replacing && existing != null) {
                        // Remove the existing download first; the listener takes over once it is gone
                        DownloadHelper downloads = activity.downloader;
                        RemovalListener listener = new RemovalListener(request);
                        DownloadManager manager = downloads.downloadManager;
                        manager.addListener(listener);
                        try {
                           String contentId = request.id;
                           Context context = downloads.appContext;
                           Intent intent = new Intent(context, OfflineDownloadService.class)
                                   .setAction("androidx.media3.exoplayer.downloadService.action.REMOVE_DOWNLOAD")
                                   .putExtra("foreground", true).putExtra("content_id", contentId);
                           if (Build.VERSION.SDK_INT >= 26) {
                              // From API 26 the service is started as a foreground service; older
                              // versions use startService.
                              context.startForegroundService(intent);
                           } else {
                              context.startService(intent);
                           }
                        } catch (RuntimeException e) {
                           // If the REMOVE intent cannot be sent, the listener is detached so it
                           // will not act later, and the exception is rethrown to the outer catch.
                           manager.removeListener(listener);
                           throw e;
                        }
                     } else {
                        Context context = activity.downloader.appContext;
                        Intent intent = new Intent(context, OfflineDownloadService.class)
                                .setAction("androidx.media3.exoplayer.downloadService.action.ADD_DOWNLOAD")
                                .putExtra("foreground", true).putExtra("download_request", request)
                                .putExtra("stop_reason", 0);
                        int sdk = Build.VERSION.SDK_INT;
                        if (sdk >= 26) {
                           context.startForegroundService(intent);
                        } else {
                           context.startService(intent);
                        }
                        // A RESUME_DOWNLOADS intent follows the add, clearing any global pause so
                        // the new download can start.
                        Intent resumeIntent = new Intent(context, OfflineDownloadService.class)
                                .setAction("androidx.media3.exoplayer.downloadService.action.RESUME_DOWNLOADS")
                                .putExtra("foreground", true);
                        if (sdk >= 26) {
                           context.startForegroundService(resumeIntent);
                        } else {
                           context.startService(resumeIntent);
                        }
                     }
                     // Reached once the removal has started or the add and resume intents were
                     // sent. The pending request and JSON are dropped and the local list is
                     // refreshed.
                     activity.permissionRequest = null;
                     activity.pendingJson = null;
                     activity.statusLayout.removeAllViews();
                     activity.refreshLocal();
                     activity.showToast("\u5df2\u52a0\u5165\u79bb\u7ebf\u4e0b\u8f7d");
                  } catch (RuntimeException e) {
                     activity.permissionRequest = null;
                     activity.showStatus("\u6682\u65f6\u65e0\u6cd5\u542f\u52a8\u540e\u53f0\u4e0b\u8f7d\uff0c\u8bf7\u4fdd\u6301 App \u5728\u524d\u53f0\u540e\u91cd\u8bd5\u3002",
                             false);
                  }
               }
            }
            return;
         }
         case 1: {
            DownloadRequest request = (DownloadRequest) payload;
            Boolean enoughSpace = (Boolean) result;
            // spaceQueryRunning stays set on success, since the chained lookup's mode-0 handler
            // clears it when it finishes.
            activity.spaceTask = null;
            if (activity.isCurrentRequest(downloadId) && activity.visible && activity.permissionRequest == request) {
               // Boolean.TRUE.equals treats a null result as not enough space.
               if (error == null && Boolean.TRUE.equals(enoughSpace)) {
                  DownloadHelper downloads = activity.downloader;
                  String contentId = request.id;
                  DownloadResultHandler handler = new DownloadResultHandler(activity, downloadId, request, 0);
                  // The lookup task is kept in findTask, and mode 0 clears it when its result
                  // arrives.
                  activity.findTask = TaskExecutor.submit("find", new DownloadLookup(downloads, contentId, 3), handler);
               } else {
                  activity.spaceQueryRunning = false;
                  activity.showStatus(error == null
                          ? "\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3\uff0c\u8bf7\u6e05\u7406\u7a7a\u95f4\u540e\u91cd\u8bd5\u3002"
                          : error, false);
               }
            } else {
               activity.spaceQueryRunning = false;
            }
            return;
         }
         default: {
            String target = (String) payload;
            Boolean enoughSpace = (Boolean) result;
            // Staleness here is judged by stopCount, not by the pending request.
            if (activity.visible && downloadId == activity.stopCount) {
               if (error == null && Boolean.TRUE.equals(enoughSpace)) {
                  // Only with confirmed space does the flow go on to the metered-network
                  // confirmation, carrying the same stopCount value as its id.
                  activity.confirmMetered(new androidx.activity.DeferredTask(activity, target, downloadId, 3));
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
