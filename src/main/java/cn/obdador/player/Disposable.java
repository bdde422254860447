package cn.obdador.player;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The playback cache's request parts. The worker (4-argument form) runs the snapshot on the cache
 * executor unless cancelled and posts the result to the main thread; the cancel hook (kind 0)
 * drops the callback.
 */
public final class Disposable implements Runnable {
    public final int kind;
    public final PlaybackCache cache;
    public final AtomicReference ref;
    public final boolean fromCache;
    public final CancellableAction token;
    public final CacheSnapshotter snapshotter;

    public Disposable(PlaybackCache cache, AtomicReference ref, boolean fromCache, CancellableAction token, int kind) {
        this.kind = kind;
        this.cache = cache;
        this.ref = ref;
        this.fromCache = fromCache;
        this.token = token;
        this.snapshotter = null;
    }

    public Disposable(CancellableAction token, boolean fromCache, CacheSnapshotter snapshotter, AtomicReference ref) {
        this.kind = 1;
        this.cache = null;
        this.ref = ref;
        this.fromCache = fromCache;
        this.token = token;
        this.snapshotter = snapshotter;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // A worker still queued sees the cancelled token and does nothing.
                ref.set(null);
                break;
            default:
                if (token.cancelled) return;
                Object result = null;
                String error = null;
                try {
                    result = snapshotter.snapshot();
                } catch (Exception e) {
                    error = "暂时无法读取播放缓存";
                }
                NetUtils.mainHandler.post(new ResultDelivery(ref, token, result, error, 1));
        }
    }
}
