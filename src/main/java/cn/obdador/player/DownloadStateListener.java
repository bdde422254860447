package cn.obdador.player;

import android.content.SharedPreferences;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;

/** Keeps a failure message per download in the task's preferences. */
public final class DownloadStateListener implements DownloadManager.Listener {
  public final DownloadHelper owner;

  public DownloadStateListener(DownloadHelper owner) {
    this.owner = owner;
  }

  @Override
  public final void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
    SharedPreferences prefs = owner.preferences;
    int state = download.state;
    DownloadRequest request = download.request;
    // 4: failed, 3: completed.
    if (state == 4) {
      // A failure stores the message under the request's i. Completion or removal clears it, so a
      // download that later finishes leaves no old message.
      prefs.edit().putString(request.id, "下载中断。检查网络后继续；若地址过期，可重新解析片源。").apply();
    } else if (state == 3) {
      prefs.edit().remove(request.id).apply();
    }
  }

  @Override
  public final void onDownloadRemoved(DownloadManager manager, Download download) {
    owner.preferences.edit().remove(download.request.id).apply();
  }
}
