/*
 * Holds the on-disk media cache and a single-thread executor with an eight-slot queue for cache
 * work. getCache builds the cache lazily in the online-playback-v1 directory. openRequest queues a
 * lookup and returns a cancellable token, and scheduleCacheInit queues at most one background
 * initialisation at a time.
 */
package cn.obdador.player;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class PlaybackCache {
    public final Context context;
    public volatile MediaCache cache;
    public boolean initPending;
    public volatile long retryAfter;
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30L,
            TimeUnit.SECONDS, new ArrayBlockingQueue<>(8), new NamedThreadFactory(1));

    public PlaybackCache(Context context) {
        this.context = context;
    }

    public final MediaCache getCache() throws IOException {
        if (cache != null) return cache;
        File dir = new File(context.getCacheDir(), "online-playback-v1");
        this.cache = new MediaCache(context, dir, new ClockSource(0), new UsableSpaceSupplier(dir));
        return cache;
    }

    public final CancellableAction openRequest(boolean fromCache, CacheSnapshotter tryMemory, CacheStatusCallback onError) {
        CancellableAction token = new CancellableAction();
        // The error callback sits in an AtomicReference that the cancel action, the task and the
        // rejection path all share.
        AtomicReference<CacheStatusCallback> ref = new AtomicReference<>(onError);
        token.onCancel = new Disposable(this, ref, fromCache, token, 0);
        Disposable task = (Disposable) (token.token = new Disposable(token, fromCache, tryMemory, ref));
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            // When the queue is full the caller still gets a token, and the busy message is posted
            // to the main thread.
            NetUtils.mainHandler.post(new ResultDelivery(ref, token, null, "播放缓存正忙，请稍后重试", 1));
        }
        return token;
    }

    public final synchronized void scheduleCacheInit() {
        // Skips when the cache exists, an init is already queued, or the time is before
        // retryAfter; a rejected submit clears initPending so a later call can try again.
        if (cache != null || initPending || System.currentTimeMillis() < retryAfter) return;
        initPending = true;
        try {
            executor.execute(new TaskRunnable(this, 8));
        } catch (RejectedExecutionException e) {
            initPending = false;
        }
    }
}
