package cn.obdador.player;

import android.graphics.Bitmap;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs one FetchGroup on the loader's executor: downloads the image (covers through the
 * disk-cached client, avatars without it), decodes it for each waiter's size, keeps cacheable
 * covers in memory and hands every waiter its bitmap, or null on failure.
 */
public final class PosterFetchTask implements Runnable {
    /** Larger bodies are not images the cards can use. */
    public static final long MAX_BYTES = 8L * 1024 * 1024;

    public final PosterLoader2 loader;
    public final FetchGroup group;

    public PosterFetchTask(PosterLoader2 loader, FetchGroup group) {
        this.loader = loader;
        this.group = group;
    }

    @Override
    public final void run() {
        byte[] data = null;
        long expiry = 0L;
        try {
            Call call;
            synchronized (loader) {
                // Every waiter left while the fetch was queued.
                if (group.waiters.isEmpty()) call = null;
                else call = (group.avatar ? loader.client : loader.cachedClient).newCall(new Request.Builder().url(group.url).build());
                group.call = call;
            }
            if (call != null) {
                try (Response response = call.execute()) {
                    if (response.isSuccessful()) {
                        byte[] body = response.peekBody(MAX_BYTES + 1).bytes();
                        if (body.length <= MAX_BYTES) {
                            data = body;
                            expiry = PosterLoader2.computeExpiryTime(response, System.currentTimeMillis());
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            data = null;
        }
        ArrayList waiters;
        synchronized (loader) {
            loader.activeCount--;
            if (loader.inFlight.get(group.key) == group) loader.inFlight.remove(group.key);
            waiters = new ArrayList(group.waiters);
        }
        for (Object value : waiters) {
            ImageLoadRequest waiter = (ImageLoadRequest) value;
            Bitmap bitmap = data == null ? null : PosterLoader2.decodeBitmap(data, waiter.cache);
            if (bitmap != null && !group.avatar && expiry > 0L) {
                loader.memoryCache.put(group.key + "@" + waiter.cache, new ThumbnailFrame(expiry, bitmap));
            }
            waiter.deliver(bitmap);
        }
        loader.drainQueue();
    }
}
