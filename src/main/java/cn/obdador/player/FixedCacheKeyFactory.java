package cn.obdador.player;

import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.CacheKeyFactory;

/**
 * Kind 0 keys a download's data as the downloader wrote it: id + "|" + (the spec's key, else its
 * uri). Kind 1 returns the fixed key for every request.
 */
public final class FixedCacheKeyFactory implements CacheKeyFactory {
    public final String key;
    public final int kind;

    public FixedCacheKeyFactory(String key, int kind) {
        this.key = key;
        this.kind = kind;
    }

    @Override
    public final String buildCacheKey(DataSpec dataSpec) {
        if (kind == 1) return key;
        return key + "|" + (dataSpec.key != null ? dataSpec.key : dataSpec.uri.toString());
    }
}
