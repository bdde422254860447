/*
 * Supplies the current wall-clock time in milliseconds as a LongSupplier.
 */
package app.download;

import java.util.function.LongSupplier;

public final class CurrentTimeSupplier implements LongSupplier {
    @Override
    public final long getAsLong() {
        return System.currentTimeMillis();
    }
}
