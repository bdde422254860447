/*
 * Reports media cache usage as a TimeRange of used bytes and the configured limit. Mode 1 only
 * reads; every other mode first evicts all cached content under the cache's own lock and then
 * reads.
 */
package cn.obdador.player;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import androidx.media3.datasource.cache.SimpleCache;

public final class CacheSnapshotter {

   public final int mode;
   public final PlaybackCache cache;

   public CacheSnapshotter(PlaybackCache cache, int mode) {
      this.mode = mode;
      this.cache = cache;
   }

   public TimeRange snapshot() throws IOException {
      switch(this.mode) {
      case 1: {
         MediaCache mediaCache = this.cache.getCache();
         SimpleCache simpleCache = mediaCache.simpleCache;
         long usedBytes;
         // Reads are done under the SimpleCache monitor, the same lock held below while copying
         // its keys.
         synchronized(simpleCache) {
            usedBytes = simpleCache.getCacheSpace();
         }

         long maxBytes = mediaCache.cacheBytes;
         return new TimeRange(usedBytes, maxBytes);
      }
      default: {
         MediaCache mediaCache = this.cache.getCache();
         synchronized(mediaCache.lock) {
            mediaCache.lastAccess += 1L;
            SimpleCache simpleCache = mediaCache.simpleCache;
            HashSet keys;
            // Keys are copied into a local set first, so the removal loop never iterates a set
            // that the removals change.
            synchronized(simpleCache) {
               Set keySet = simpleCache.getKeys();
               keys = new HashSet<>(keySet);
            }

            // Drop every cached resource
            for (String key : (HashSet<String>) keys) {
               mediaCache.simpleCache.removeResource(key);
            }
         }

         SimpleCache simpleCache = mediaCache.simpleCache;
         long usedBytes;
         synchronized(simpleCache) {
            usedBytes = simpleCache.getCacheSpace();
         }

         long maxBytes = mediaCache.cacheBytes;
         return new TimeRange(usedBytes, maxBytes);
      }
      }
   }
}
