package cn.obdador.player;

/**
 * Reports download progress of the current request as status 5, at most once per MiB and once at
 * the end.
 */
public final class DownloadProgressListener implements app.download.ProgressListener {
    public final UpdateManager manager;
    public final UpdateInfo info;
    public final long[] progress;
    public final int requestId;

    public DownloadProgressListener(UpdateManager manager, UpdateInfo info, long[] progress, int requestId) {
        this.manager = manager;
        this.info = info;
        this.progress = progress;
        this.requestId = requestId;
    }

    @Override
    public void onProgress(long written) {
        if ((written - progress[0] >= 1048576L || written == info.sizeBytes)
                && requestId == manager.requestCounter.get()) {
            progress[0] = written;
            manager.postStateChange(requestId, 5, info, written,
                    "正在下载安装包 " + Math.min(99L, written * 99L / info.sizeBytes) + "%");
        }
    }
}
