/*
 * Media3 DataSink that copies a stream into a SimpleCache held by MediaCache while it is being
 * read. open records the request and policy; the first write sniffs the start of the data and, if
 * it looks like binary media and a concurrency permit is free, stamps an expiry into the cache
 * metadata for the key. Bytes are then written to temp files of at most 2 MiB (2,097,152 bytes),
 * each committed to the cache as it fills and the last one on close. Any failure, free-space
 * shortfall, expiry or change of the cache's lastAccess value aborts the copy and deletes the
 * unfinished file.
 */
package cn.obdador.player;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

import androidx.media3.datasource.DataSink;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.ContentMetadataMutations;
import androidx.media3.datasource.cache.SimpleCache;

public final class CacheWriteSink implements DataSink {
    /**
     * Temp file from SimpleCache.startFile for the chunk being written; null between chunks.
     */
    public File tempFile;
    public boolean aborted;
    public long rangeStart;
    /**
     * Copy of cache.lastAccess taken at open; when the cache's value changes, shouldCache turns
     * false and writing stops.
     */
    public long generation;
    /**
     * Bytes in the current chunk; never exceeds 2,097,152.
     */
    public long chunkBytes;
    public long expiresAt;
    /**
     * Bytes written since the last free-space check, which runs at most once per 1 MiB.
     */
    public int bytesSinceCheck;
    public DataSpec response;
    public FileOutputStream outputStream;
    public boolean headerChecked;
    /**
     * True while this sink holds one permit of cache.semaphore; cleared before every release so
     * the permit is given back once.
     */
    public boolean holdsPermit;

    public final MediaCache cache;
    public final CachingDataSource policy;

    public CacheWriteSink(MediaCache cache, CachingDataSource policy) {
        this.cache = cache;
        this.policy = policy;
    }

    /**
     * Resets per-request state; a non-cacheable policy starts the sink already aborted, so write
     * drops everything.
     */
    @Override
    public final void open(DataSpec response) {
        this.response = response;
        this.rangeStart = response.position;
        this.chunkBytes = 0L;
        this.bytesSinceCheck = 0;
        this.headerChecked = false;
        this.aborted = !this.policy.cacheable;
        this.generation = this.cache.lastAccess;
        this.expiresAt = this.policy.expiryTime;
    }

    @Override
    public final void write(byte[] data, int offset, int length) {
        if (!this.shouldCache()) {
            this.abort();
            return;
        }

        // Sniffing runs only on the first write after open; later writes go straight to the copy
        // loop.
        if (!this.headerChecked) {
            this.headerChecked = true;
            // Looks at no more than the first 64 bytes of this first buffer.
            int scanEnd = offset + Math.min(length, 64);
            int start;
            // skip a UTF-8 byte order mark
            if (length >= 3 && (data[offset] & 255) == 239 && (data[offset + 1] & 255) == 187 && (data[offset + 2] & 255) == 191) {
                start = offset + 3;
            } else {
                start = offset;
            }

            int pos;
            // Skips ASCII whitespace and control bytes (values up to 32); if the scan window is
            // empty or all whitespace, pos reaches scanEnd and caching is skipped.
            for (pos = start; pos < scanEnd && (data[pos] & 255) <= 32; ++pos) {
            }

            // only binary media is cached; text such as playlists, markup or JSON is skipped
            boolean skip = true;
            if (pos < scanEnd) {
                int first = data[pos] & 255;
                // Leading '#', '<', '{' or '[' marks the data as text; otherwise caching also
                // needs a free semaphore permit, and without one the sink just stops copying.
                if (first != 35 && first != 60 && first != 123 && first != 91 && this.cache.semaphore.tryAcquire()) {
                    this.holdsPermit = true;
                    try {
                        Object lock = this.cache.lock;
                        synchronized (lock) {
                            // The stored expiry is 8 bytes read back as a long; absent metadata
                            // gives -1, which is never in the future.
                            byte[] stored = this.cache.simpleCache.getContentMetadata(this.response.key).get("custom_obdador_expires", (byte[]) null);
                            long storedExpiry;
                            if (stored != null) {
                                storedExpiry = ByteBuffer.wrap(stored).getLong();
                            } else {
                                storedExpiry = -1L;
                            }

                            // An earlier unexpired expiry already stored for this key wins, so a
                            // new copy cannot push a key's expiry later; the result is written
                            // back.
                            if (storedExpiry > System.currentTimeMillis()) {
                                this.expiresAt = Math.min(this.expiresAt, storedExpiry);
                            }

                            ContentMetadataMutations mutations = new ContentMetadataMutations();
                            mutations.set("custom_obdador_expires", this.expiresAt);
                            this.cache.simpleCache.applyContentMetadataMutations(this.response.key, mutations);
                        }
                    } catch (Exception e) {
                        this.abort();
                        return;
                    }
                    skip = false;
                }
            }

            // Skipped data sets only aborted: no permit was taken and no file exists yet.
            if (skip) {
                this.aborted = true;
                return;
            }
        }

        // May span several chunks: each pass writes up to the room left in the current chunk.
        while (length > 0) {
            try {
                if (!this.shouldCache()) {
                    this.abort();
                    return;
                }

                if (this.outputStream == null) {
                    this.openChunk();
                }

                // 268,435,456 bytes (256 MiB) of usable space must remain on the cache volume, or
                // the copy is abandoned.
                if (this.bytesSinceCheck >= 1048576) {
                    if (this.cache.evictor.file.getUsableSpace() <= 268435456L) {
                        this.abort();
                        return;
                    }

                    this.bytesSinceCheck = 0;
                }

                // Example: chunkBytes 2,000,000 and length 200,000 writes 97,152 bytes, commits
                // the full chunk, and the next pass opens a new chunk for the remaining 102,848.
                int count = (int)Math.min((long)length, 2097152L - this.chunkBytes);
                this.outputStream.write(data, offset, count);
                this.chunkBytes += (long)count;
                this.bytesSinceCheck += count;
                offset += count;
                length -= count;
                // A full chunk is committed right away, so at most one 2 MiB temp file is open at
                // a time.
                if (this.chunkBytes == 2097152L) {
                    this.commitChunk();
                }
            } catch (Exception e) {
                this.abort();
                return;
            }
        }
   }

   /**
    * Commits any partial last chunk if caching is still valid, else discards it; the permit is
    * released in every case.
    */
   @Override
   public final void close() {
      Semaphore permits = this.cache.semaphore;

      try {
         // commitChunk does nothing when no chunk is open, such as after a skip.
         if (this.shouldCache()) {
            this.commitChunk();
         } else {
            this.abort();
         }
      } catch (Exception e) {
         this.abort();
      } finally {
         if (this.holdsPermit) {
            this.holdsPermit = false;
            permits.release();
         }
      }
   }

   /**
    * Safe to call more than once: the stream and file are nulled and the permit flag cleared on
    * the first call.
    */
   public final void abort() {
      this.aborted = true;
      OutputStream stream = this.outputStream;
      if (stream != null) {
         try {
            stream.close();
         } catch (IOException e) {
         }
      }

      this.outputStream = null;
      File file = this.tempFile;
      if (file != null) {
         file.delete();
      }

      this.tempFile = null;
      if (this.holdsPermit) {
         this.holdsPermit = false;
         this.cache.semaphore.release();
      }
   }

   /**
    * Commits under cache.lock, so metadata updates and commits from sinks sharing the cache do not
    * interleave.
    */
   public final void commitChunk() throws IOException {
      if (this.outputStream != null) {
         this.outputStream.flush();
         this.outputStream.close();
         this.outputStream = null;
         File file = this.tempFile;
         Object lock = this.cache.lock;
         synchronized (lock) {
            // Validity is checked again under the lock; a chunk whose copy became invalid while
            // the stream closed is deleted, not committed.
            if (this.shouldCache()) {
               this.cache.simpleCache.commitFile(file, this.chunkBytes);
            } else {
               file.delete();
            }
         }

         this.tempFile = null;
         // Moves the start of the next chunk past the committed bytes, keeping chunks contiguous
         // in the key's byte range.
         this.rangeStart += this.chunkBytes;
         this.chunkBytes = 0L;
      }
   }

   /**
    * True only if not aborted, the cache's lastAccess still equals the value saved at open, and
    * the expiry time has not passed.
    */
   public final boolean shouldCache() {
      if (!this.aborted && this.generation == this.cache.lastAccess) {
         if (System.currentTimeMillis() < this.expiresAt) {
            return true;
         }
      }

      return false;
   }

   /**
    * Checks the 256 MiB reserve again before opening each chunk; the IOException is caught in
    * write, which aborts.
    */
   public final void openChunk() throws IOException {
      if (this.cache.evictor.file.getUsableSpace() <= 268435456L) {
         throw new IOException("Cache reserve reached");
      } else {
         SimpleCache store = this.cache.simpleCache;
         DataSpec spec = this.response;
         String key = spec.key;
         long start = this.rangeStart;
         long position = spec.position;
         long remaining = spec.length;
         // An unknown request length (negative) sizes the chunk at a full 2 MiB; otherwise it is
         // what is left of the request, e.g. position 0, length 5,000,000 and rangeStart 4,194,304
         // give 805,696.
         if (remaining < 0L) {
            remaining = 2097152L;
         } else {
            remaining = Math.max(0L, position + remaining - start);
         }

         // The chunk's declared length is capped at 2 MiB, matching the cap used in write.
         this.tempFile = store.startFile(key, start, Math.min(2097152L, remaining));
         this.outputStream = new FileOutputStream(this.tempFile);
         this.chunkBytes = 0L;
      }
   }
}
