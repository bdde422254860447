/*
 * A Runnable whose kind, fixed at construction, selects which action runs on target, so one class
 * serves many posted or scheduled tasks. Each case casts target to the type it needs, and any kind
 * not listed falls through to the playlist-loader teardown.
 */
package cn.obdador.player;

import android.view.View;

import java.util.concurrent.atomic.AtomicReference;

/** 按 kind 分派的 Runnable */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public TaskRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Delivers a connection failure to the callback as a null payload with the error text
            // and progress 0.
            case 0:
                ((ApiCallback) target).onResponse(
                        null, "连接失败，请检查网络后重试", 0);
                break;
            case 1:
                ((UpdateManager) target).clearVerified();
                break;
            case 2:
                ((BaseActivity) target).finish();
                break;
            case 3:
                ((LoadingSkeletonView) target).updateAnimation();
                break;
            case 4:
                ((StreamSession) target).reportError(
                        "片源响应超时，请稍后重试或使用其他来源。");
                break;
            case 5:
                ((LoadingSpinnerView) target).updateAnimation();
                break;
            case 6:
                MediaLibrarySync controller = (MediaLibrarySync) target;
                // Cleared before fetchLibrary(false) is called, so that call sees no pending
                // retry.
                controller.retryScheduled = false;
                controller.fetchLibrary(false);
                break;
            case 7:
                ((AtomicReference) target).set(null);
                break;
            case 8:
                PlaybackCache cache = (PlaybackCache) target;
                try {
                    cache.getCache();
                } catch (Exception exception) {
                    // A failed init sets retryAfter to 60000 ms (one minute) from now.
                    cache.retryAfter = System.currentTimeMillis() + 60000L;
                } finally {
                    // initPending is cleared under the cache's lock on both success and failure.
                    synchronized (cache) {
                        cache.initPending = false;
                    }
                }
                break;
            case 9:
                ((PlayerMenuOverlay) target).dismiss();
                break;
            case 10:
                QuickOverlay overlay = (QuickOverlay) target;
                View button = overlay.selectedButton;
                // Cleared even when this run returns early below.
                overlay.layoutScheduled = false;
                if (overlay.dismissed || !overlay.isAttachedToWindow() || button == null) {
                    break;
                }
                // Centres the selected button in the scroll view: top 300 and height 60 give
                // centre 330, and a 200-high view scrolls to 230. Near the top, the target is
                // clamped at 0.
                int buttonCenter = button.getTop() + button.getHeight() / 2;
                int targetScroll = Math.max(0, buttonCenter - overlay.scrollView.getHeight() / 2);
                overlay.scrollView.scrollTo(0, targetScroll);
                break;
            default:
                PlaylistLoader loader = (PlaylistLoader) target;
                try {
                    try {
                        // Any exception from closing the stream is ignored, a RuntimeException
                        // from cancel() is also ignored, and release() runs in finally whatever
                        // happens.
                        if (loader.currentStream != null) {
                            loader.currentStream.close();
                        }
                    } catch (Exception ignored) {
                    }
                    loader.cancelSignal.cancel();
                } catch (RuntimeException ignored) {
                } finally {
                    loader.release();
                }
                break;
        }
    }
}
