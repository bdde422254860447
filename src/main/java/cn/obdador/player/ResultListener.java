package cn.obdador.player;

/**
 * Receives the finished download task and an error string.
 */
public interface ResultListener {
    void onComplete(DownloadTask downloadTask, String error);
}
