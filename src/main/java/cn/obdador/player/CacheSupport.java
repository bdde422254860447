package cn.obdador.player;

import androidx.media3.datasource.cache.Cache;

import java.io.IOException;

/** Tells cache-layer failures apart from network failures. */
public final class CacheSupport {
    private CacheSupport() {
    }

    /** True when the exception or one of its first causes is a Cache.CacheException. */
    public static boolean isCacheError(IOException error) {
        Throwable current = error;
        for (int depth = 0; current != null && depth < 8; depth++) {
            if (current instanceof Cache.CacheException) return true;
            current = current.getCause();
        }
        return false;
    }
}
