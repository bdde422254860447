package cn.obdador.player;

import android.content.SharedPreferences;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;

/** Keeps a failure message per download in the task's preferences. */
public final class DownloadStateListener implements DownloadManager.Listener {
  public final DownloadTask owner;

  public DownloadStateListener(DownloadTask owner) {
    this.owner = owner;
  }

  @Override
  public final void a(Download download) {
    SharedPreferences prefs = owner.preferences;
    int state = download.b;
    DownloadRequest request = download.a;
    // 4: failed, 3: completed.
    if (state == 4) {
      // A failure stores the message under the request's i. Completion or removal clears it, so a
      // download that later finishes leaves no old message.
      prefs.edit().putString(request.i, "下载中断。检查网络后继续；若地址过期，可重新解析片源。").apply();
    } else if (state == 3) {
      prefs.edit().remove(request.i).apply();
    }
  }

  @Override
  public final void onDownloadRemoved(DownloadManager manager, Download download) {
    owner.preferences.edit().remove(download.a.i).apply();
  }
}
