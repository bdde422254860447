package cn.obdador.player;

import android.content.Context;

import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Semaphore;

/** Owns the on-disk playback cache and its index database. */
public final class MediaCache {

  public final Object lock = new Object();
  public final ClockSource provider;
  public final UsableSpaceSupplier evictor;
  public final CacheDatabase databaseProvider;
  public final SimpleCache simpleCache;
  public final Semaphore semaphore = new Semaphore(2);
  public volatile long lastAccess;
  public final long cacheBytes;

  public MediaCache(Context appContext, File parent, ClockSource provider, UsableSpaceSupplier evictor)
      throws IOException {
    // 268435456 bytes is 256 MiB.
    cacheBytes = 268435456L;
    this.provider = provider;
    this.evictor = evictor;
    File directory = parent;
    // An existing directory is reused; otherwise it must be creatable, or construction fails.
    if (!directory.isDirectory() && !directory.mkdirs())
      throw new IOException("Cache directory unavailable");
    CacheDatabase newDb = new CacheDatabase(appContext, new File(directory, "index.db").getAbsolutePath(),
        null, 1, 0);
    SimpleCache newCache = null;
    try {
      // NoOpCacheEvictor removes nothing on its own.
      newCache = new SimpleCache(new File(directory, "media"), new NoOpCacheEvictor(), newDb);
      newCache.checkInitialization();
    } catch (Exception e) {
      // On any failure the partly opened cache and the database are closed before rethrowing.
      if (newCache != null) {
        newCache.release();
      }
      newDb.close();
      throw new IOException("Playback cache unavailable", e);
    }
    this.databaseProvider = newDb;
    this.simpleCache = newCache;
  }
}
