/*
 * Adds byte counts to a shared AtomicLong, whether they arrive through the LongConsumer call or
 * through the cache listener. The counter is passed in, so several instances can add to one total.
 */
package cn.obdador.player;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongConsumer;

import androidx.media3.datasource.cache.CacheDataSource;

public final class ByteCounter implements LongConsumer, CacheDataSource.EventListener {
    public final AtomicLong total;

    public ByteCounter(AtomicLong total) {
        this.total = total;
    }

    @Override
    public final void accept(long bytes) {
        // addAndGet keeps additions from concurrent threads from being lost.
        total.addAndGet(bytes);
    }

    /** Bytes served from the playback cache feed the same counter. */
    @Override
    public final void onCachedBytesRead(long cacheSizeBytes, long cachedBytesRead) {
        accept(cachedBytesRead);
    }

    @Override
    public final void onCacheIgnored(int reason) {
    }
}
