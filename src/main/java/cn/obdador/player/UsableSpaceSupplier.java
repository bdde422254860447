/*
 * Reports the usable bytes on the file's partition each time it is asked, rather than a value
 * captured once.
 */
package cn.obdador.player;

import java.io.File;
import java.util.function.LongSupplier;

public final class UsableSpaceSupplier implements LongSupplier {
    public final File file;

    public UsableSpaceSupplier(File source) {
        this.file = source;
    }

    @Override
    public final long getAsLong() {
        return file.getUsableSpace();
    }
}
