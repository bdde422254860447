package cn.obdador.player;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Delivers a background result on the main thread: kind 0 to a download-store LoadCallback,
 * kind 1 to the playback cache dialog's CacheStatusCallback.
 */
public final class ResultDelivery implements Runnable {
    public final int kind;

    public final Object target;
    public final Object first;
    public final Object second;
    public final Object third;

    public ResultDelivery(
        final Object target,
        final Object first,
        final Object second,
        final Object third,
        final int kind
    ) {
        this.kind = kind;
        this.target = target;

        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {

        switch(this.kind) {
            case 0: {
                final AtomicReference<LoadCallback> callbackRef = (AtomicReference<LoadCallback>) this.target;
                final CancellableAction tokenRef = (CancellableAction) this.first;
                final Object result = this.second;
                final String message = (String) this.third;
                // getAndSet(null) makes the callback fire at most once. A cancelled token still
                // clears the reference, so the callback is dropped.
                final LoadCallback callback = callbackRef.getAndSet(null);
                if (!tokenRef.cancelled && callback != null) {
                    callback.onResult(result, message);
                }
                break;
            }

            default: {
                final AtomicReference<CacheStatusCallback> callbackRef = (AtomicReference<CacheStatusCallback>) this.target;
                final CancellableAction tokenRef = (CancellableAction) this.first;
                final Object result = this.second;
                final String message = (String) this.third;
                // Same once-only rule as kind 0.
                final CacheStatusCallback callback = callbackRef.getAndSet(null);
                if (!tokenRef.cancelled && callback != null) {
                    callback.apply(result, message);
                }
                break;
            }
        }
    }
}
