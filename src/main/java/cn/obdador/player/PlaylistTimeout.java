package cn.obdador.player;

/**
 * Ends an M3U read that runs past its time limit. Kind 0 runs on the timeout scheduler and hands
 * over to the main looper; any other kind fails the read there if it is still the current one.
 */
public final class PlaylistTimeout implements Runnable {
    public final PlaylistViewModel importer;
    public final PlaylistLoader task;
    public final int kind;

    public PlaylistTimeout(PlaylistViewModel importer, PlaylistLoader task, int kind) {
        this.importer = importer;
        this.task = task;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            importer.mainHandler.post(new PlaylistTimeout(importer, task, 1));
            return;
        }
        if (importer.loader != task) return;
        importer.loader = null;
        task.cancel();
        importer.state = 4;
        importer.message = "读取文件超时，请重试";
        importer.notifyController();
    }
}
