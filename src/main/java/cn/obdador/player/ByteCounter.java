package cn.obdador.player;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongConsumer;

/**
 * addAndGet keeps counts reported from several threads from being lost.
 */
public final class ByteCounter implements LongConsumer {
    public final AtomicLong total;

    public ByteCounter(AtomicLong total) {
        this.total = total;
    }

    @Override
    public final void accept(long bytes) {
        total.addAndGet(bytes);
    }
}
