/*
 * Predicate that keeps strings not starting with "sync-queue:". A non-String input throws
 * ClassCastException.
 */
package cn.obdador.player;

import java.util.function.Predicate;

public final class NonSyncQueueFilter implements Predicate {
    @Override
    public final boolean test(Object str) {
        return !((String) str).startsWith("sync-queue:");
    }
}
