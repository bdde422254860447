/*
 * Load callback that passes pending local download work to DownloadHelper. On an error, or when
 * the helper cannot be obtained, flushPending receives a message. A ready DownloadManager gets the
 * pending work at once; otherwise a DownloadRemovalListener is registered on the manager.
 */
package cn.obdador.player;

import android.content.Context;

public final class LocalDownloadCallback implements LoadCallback {
  public final Context context;

  public LocalDownloadCallback(Context context) {
    this.context = context;
  }

  @Override
  public final void onResult(Object response, String error) {
    Context appContext = context;
    if (error != null) {
      // With an error no helper is fetched, so flushPending gets a null helper and the message.
      DownloadHelper.flushPending(null, error);
      return;
    }
    DownloadHelper helper;
    try {
      helper = DownloadHelper.getInstance(appContext);
    } catch (RuntimeException unavailable) {
      DownloadHelper.flushPending(null, "本机下载暂时无法打开，请重试。");
      return;
    }
    androidx.media3.exoplayer.offline.DownloadManager manager = helper.downloadManager;
    // When the manager is already initialized, pending work is flushed at once.
    if (manager.isInitialized()) {
      DownloadHelper.flushPending(helper, null);
      return;
    }
    // The manager is not initialized yet, so nothing is flushed here; a listener bound to the
    // helper is added instead.
    DownloadRemovalListener listener = new DownloadRemovalListener(helper);
    manager.addListener(listener);
  }
}
