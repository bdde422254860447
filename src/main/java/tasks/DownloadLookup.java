package tasks;

import cn.obdador.player.DownloadHelper;
import cn.obdador.player.IoTask;

import java.io.IOException;

/** Background lookup of one download by id in the store's index; null when there is none. */
public final class DownloadLookup implements IoTask {
    public final DownloadHelper helper;
    public final String id;
    public final int kind;

    public DownloadLookup(DownloadHelper helper, String id, int kind) {
        this.helper = helper;
        this.id = id;
        this.kind = kind;
    }

    @Override
    public final Object run() throws IOException {
        return helper.downloadManager.getDownloadIndex().getDownload(id);
    }
}
