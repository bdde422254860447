/*
 * Wraps another media3 DataSource and refuses to open or keep reading when the storage directory
 * has 100 MiB or less of usable space. Space is checked on every open and then once more whenever
 * at least 1 MiB has been read since the last check, so the filesystem is not queried on every
 * read. On low space it runs the supplied action and then throws an IOException, so the load
 * fails. All other DataSource calls pass straight through to upstream.
 */
package cn.obdador.player;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public final class DiskSpaceGuardDataSource implements DataSource {
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes, which still fits in int arithmetic before it is
     * widened to long.
     */
    private static final long LOW_SPACE_BYTES = 100 * 1024 * 1024;
    private static final int CHECK_INTERVAL_BYTES = 1024 * 1024;

    public final DataSource upstream;
    public final File storageDir;
    public final PostedTaskRunnable lowSpaceAction;
    /**
     * Bytes read since the last space check. It is reset by open and by each check. Only positive
     * read results add to it, so end of input (-1) leaves it unchanged.
     */
    public int bytesSinceCheck;

    public DiskSpaceGuardDataSource(DataSource upstream, File storageDir, PostedTaskRunnable lowSpaceAction) {
        this.upstream = upstream;
        this.storageDir = storageDir;
        this.lowSpaceAction = lowSpaceAction;
    }

    @Override
    public final long open(DataSpec dataSpec) throws IOException {
        checkSpaceNow();
        // Resetting after the check keeps bytes counted under a previous open from triggering an
        // early check on the new stream.
        bytesSinceCheck = 0;
        return upstream.open(dataSpec);
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        // The check runs before the read that follows the threshold. For example, once reads total
        // 1,048,576 bytes, the next read checks space first.
        if (bytesSinceCheck >= CHECK_INTERVAL_BYTES) {
            checkSpaceNow();
            bytesSinceCheck = 0;
        }
        int read = upstream.read(buffer, offset, length);
        if (read > 0) {
            bytesSinceCheck += read;
        }
        return read;
    }

    private void checkSpaceNow() throws IOException {
        if (storageDir.getUsableSpace() <= LOW_SPACE_BYTES) {
            // The action runs before the throw, so it still happens even though this open or read
            // fails.
            lowSpaceAction.run();
            throw new IOException("本机存储空间不足，下载已暂停");
        }
    }

    @Override
    public final void addTransferListener(TransferListener listener) { upstream.addTransferListener(listener); }

    @Override
    public final Map getResponseHeaders() { return upstream.getResponseHeaders(); }

    @Override
    public final Uri getUri() { return upstream.getUri(); }

    @Override
    public final void close() throws IOException { upstream.close(); }
}
