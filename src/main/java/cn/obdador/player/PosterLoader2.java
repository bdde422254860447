/*
 * Holds what poster fetching needs: two HTTP clients with the same timeouts, one of them with a
 * disk cache, a fixed-size executor and an in-memory bitmap cache sized by device memory.
 * FetchGroup work waits in a queue that drainQueue hands to the executor, up to maxConcurrent
 * tasks at a time. Static helpers choose a size bucket, decode a bitmap downscaled to a target and
 * compute how long a response may be reused.
 */
package cn.obdador.player;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class PosterLoader2 {
   public final OkHttpClient cachedClient;
   public final OkHttpClient client;
   public final boolean lowMemory;
   public final BitmapLruCache memoryCache;
   public final Handler mainHandler = new Handler(Looper.getMainLooper());
   public final ExecutorService executor;
   public final int maxConcurrent;
   public final HashMap inFlight = new HashMap();
   public final ArrayList queue = new ArrayList();
   public int activeCount;

   public PosterLoader2(OkHttpClient cachedClient, OkHttpClient client, boolean lowMemory) {
      this.cachedClient = cachedClient;
      this.client = client;
      this.lowMemory = lowMemory;
      short size;
      // Low-memory devices get 2 worker threads and a 4 MiB bitmap cache; others get 3 threads and
      // 8 MiB. maxConcurrent matches the pool size.
      if (lowMemory) {
         size = 2;
      } else {
         size = 3;
      }

      this.maxConcurrent = size;
      this.executor = Executors.newFixedThreadPool(size);
      if (lowMemory) {
         size = 4;
      } else {
         size = 8;
      }

      this.memoryCache = new BitmapLruCache(size * 1024 * 1024);
   }

   /**
    * Rounds a request up to the smallest bucket that holds it, capped by limit. Requested 300
    * gives 400 with limit 500 and 350 with limit 350, and anything above 900 gives limit.
    */
   public static int pickSizeBucket(int requested, int limit) {
      int[] buckets = new int[]{128, 256, 400, 600, 900};

      for(int index = 0; index < 5; ++index) {
         int bucket = buckets[index];
         if (requested <= bucket) {
            return Math.min(bucket, limit);
         }
      }

      return limit;
   }

   public static PosterLoader2 fromContext(Context context) {
      ActivityManager activityManager = (ActivityManager)context.getSystemService("activity");
      // A missing ActivityManager, a low-RAM device or a memory class of 128 MB or less each count
      // as low memory.
      boolean lowMemory = activityManager == null || activityManager.isLowRamDevice() || activityManager.getMemoryClass() <= 128;

      OkHttpClient.Builder builder = new OkHttpClient.Builder();
      TimeUnit unit = TimeUnit.SECONDS;
      builder.connectTimeout(8L, unit);
      builder.readTimeout(10L, unit);
      builder.callTimeout(18L, unit);
      OkHttpClient baseClient = builder.build();
      // The directory-backed Cache is set only on the builder for the first constructor argument;
      // the base client's settings are shared.
      Cache diskCache = new Cache(new File(context.getCacheDir(), "poster-http-v1"), 32L * 1024 * 1024);
      builder = baseClient.newBuilder();
      builder.cache(diskCache);
      return new PosterLoader2(builder.build(), baseClient, lowMemory);
   }

   public static Bitmap decodeBitmap(byte[] data, Resolution target) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      // The first pass only reads dimensions. Images with no size, a side above 16384 or more than
      // 80,000,000 pixels get null.
      BitmapFactory.decodeByteArray(data, 0, data.length, options);
      if (options.outWidth > 0 && options.outHeight > 0 && options.outWidth <= 16384 && options.outHeight <= 16384) {
         long width = (long)options.outWidth;
         long height = (long)options.outHeight;
         if (width * height > 80000000L) {
            return null;
         } else {
            options.inSampleSize = 1;
            // inSampleSize doubles until both scaled sides fit the target: 2000x3000 into 400x600
            // tries 1, 2 and 4, then stops at 8 (250x375). RGB_565 uses 2 bytes per pixel. The
            // final decode can still return null for data BitmapFactory cannot read.
            while (true) {
               int sampleSize = options.inSampleSize;
               if (options.outWidth / sampleSize <= target.width && options.outHeight / sampleSize <= target.height) {
                  options.inJustDecodeBounds = false;
                  options.inPreferredConfig = Bitmap.Config.RGB_565;
                  return BitmapFactory.decodeByteArray(data, 0, data.length, options);
               }

               options.inSampleSize = sampleSize * 2;
            }
         }
      } else {
         return null;
      }
   }

   // Returns the time until which the response may be served from cache, capped at one day, or 0
   public static long computeExpiryTime(Response response, long now) {
      Headers headers = response.headers();
      CacheControl cacheControl = response.cacheControl();
      int maxAgeSeconds = cacheControl.maxAgeSeconds();
      long expiry = 0L;
      // no-store, no-cache or a missing max-age each yield 0, meaning the response is not
      // reusable.
      if (!cacheControl.noStore()) {
         if (cacheControl.noCache()) {
            return 0L;
         } else if (maxAgeSeconds < 0) {
            return 0L;
         } else {
            String dateHeader = headers.get("Date");
            Date date;
            if (dateHeader != null) {
               date = okhttp3.internal.http.DatesKt.toHttpDateOrNull(dateHeader);
            } else {
               date = null;
            }

            TimeUnit unit = TimeUnit.SECONDS;
            String ageHeader = headers.get("Age");
            String age = ageHeader;
            if (ageHeader == null) {
               age = "0";
            }

            long ageMillis;
            label50: {
               try {
                  // The Age header is in seconds; it is clamped to 0..2147483647 and then
                  // converted to milliseconds. A value that does not parse counts as 0.
                  ageMillis = Math.min(2147483647L, Math.max(0L, Long.parseLong(age)));
               } catch (NumberFormatException e) {
                  ageMillis = 0L;
                  break label50;
               }

               ageMillis = unit.toMillis(ageMillis);
            }

            long receivedAt = response.receivedResponseAtMillis();
            long apparentAge = ageMillis;
            if (date != null) {
               // The apparent age is the larger of Age and the gap from the Date header to
               // receipt.
               apparentAge = Math.max(ageMillis, Math.max(0L, receivedAt - date.getTime()));
            }

            long currentAge = Math.max(0L, receivedAt - response.sentRequestAtMillis());
            // The current age adds the request round trip and the time since receipt. With max-age
            // 600, Age 60, Date at receipt, a 200 ms round trip and now 1000 ms after receipt, it
            // is 61,200 ms, leaving 538,800 ms.
            currentAge = Math.max(0L, now - receivedAt) + currentAge + apparentAge;
            long oneDay = TimeUnit.DAYS.toMillis(1L);
            long remaining = Math.min(oneDay, (long)maxAgeSeconds * 1000L - currentAge);
            if (remaining > 0L) {
               expiry = now + remaining;
            }

            return expiry;
         }
      } else {
         return 0L;
      }
   }

   public final synchronized void drainQueue() {
      // Runs under this object's monitor. The most recently queued group is taken first, and
      // activeCount is raised before each handoff to the executor.
      while(this.activeCount < this.maxConcurrent && !this.queue.isEmpty()) {
         ArrayList queue = this.queue;
         FetchGroup request = (FetchGroup)queue.remove(queue.size() - 1);
         ++this.activeCount;
         this.executor.execute(new PosterFetchTask(this, request));
      }
   }
}
