/*
 * Re-checks whether the owner the task was created for is still current and valid and has unsynced
 * data. It then updates the shared status text, notifies listeners and schedules the sync's retry
 * task on the main handler.
 */
package cn.obdador.player;

import android.os.Handler;

public final class CacheRefreshTask implements Runnable {

   public final MediaLibrarySync loader;
   public final String key;
   public final boolean immediate;

   public CacheRefreshTask(MediaLibrarySync loader, String key, boolean immediate) {
      this.loader = loader;
      this.key = key;
      this.immediate = immediate;
   }

   @Override
   public final void run() {
    String key = this.key;
    MediaLibrarySync sync = this.loader;
    Runnable retryTask = sync.retryTask;
    Handler handler = sync.mainHandler;
    sync.refreshOwner();
    if (sync.ownerId.equals(key) && sync.isOwnerValid()) {
        if (!(new JsonStore(sync.appContext, sync.ownerId)).hasPendingSync()) {
            sync.statusMessage = "";
            sync.notifyListeners(false);
        } else {
            sync.statusMessage = "\u5f85\u540c\u6b65";
            sync.notifyListeners(false);
            // Nothing is scheduled while sync is off or already running. An immediate request
            // cancels any pending retry and posts at once; otherwise the retryScheduled flag keeps
            // a second 15-second delayed post from being queued.
            if (sync.syncEnabled && !sync.syncInFlight) {
                if (this.immediate) {
                    sync.cancelRetry();
                    sync.retryScheduled = true;
                    handler.post(retryTask);
                    return;
                }

                if (!sync.retryScheduled) {
                    sync.retryScheduled = true;
                    handler.postDelayed(retryTask, 15000L);
                }
            }
        }
    }
 }
}
