/*
 * Wraps another ReadableSource and forwards listener registration, close, response headers and URI
 * to it unchanged. Only open and read add the free-space check against storageDir, using bytesRead
 * to decide when read must check again. A failed check runs pauseAction and then throws
 * IOException, so the caller's open or read fails.
 */
package app.download;

import android.net.Uri;
import app.datasource.ReadSpec;
import app.datasource.ReadableSource;
import app.datasource.TransferObserver;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/** Pauses the download once free space drops to 100 MiB, rechecking after every 1 MiB read. */
public final class LowSpaceDataSource implements ReadableSource {
    public final ReadableSource source;
    public final File storageDir;
    public final ProgressPostTask pauseAction;
    /**
     * Bytes read since open or since the last passed space check. It is reset to 0 by both.
     */
    public int bytesRead;

    public LowSpaceDataSource(ReadableSource source, File storageDir, ProgressPostTask pauseAction) {
        this.source = source;
        this.storageDir = storageDir;
        this.pauseAction = pauseAction;
    }

    @Override
    public final void addTransferListener(TransferObserver observer) {
        this.source.addTransferListener(observer);
    }

    @Override
    public final long open(ReadSpec dataSpec) throws IOException {
        if (this.storageDir.getUsableSpace() <= 104857600L) {
            // pauseAction runs before the exception is thrown, so the pause is requested even
            // though this open fails.
            this.pauseAction.run();
            throw new IOException("本机存储空间不足，下载已暂停");
        } else {
            this.bytesRead = 0;
            return this.source.open(dataSpec);
        }
    }

    @Override
    public final int read(byte[] bArr, int offset, int length) throws IOException {
        // The check runs on the read after the count reaches 1 MiB. For example, two reads of 600
        // KiB bring the count to 1,228,800, so the third read checks first.
        if (this.bytesRead >= 1048576) {
            if (this.storageDir.getUsableSpace() <= 104857600L) {
                this.pauseAction.run();
                throw new IOException("本机存储空间不足，下载已暂停");
            }
            this.bytesRead = 0;
        }
        int read = this.source.read(bArr, offset, length);
        // Only positive counts are added, so an end-of-input or zero result leaves the counter
        // unchanged.
        if (read > 0) {
            this.bytesRead += read;
        }
        return read;
    }

    @Override
    public final void close() {
        this.source.close();
    }

    @Override
    public final Map responseHeaders() {
        return this.source.responseHeaders();
    }

    @Override
    public final Uri uri() {
        return this.source.uri();
    }
}
