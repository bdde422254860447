/*
 * Loads a cover or avatar image into an ImageView while the view is attached: attaching starts
 * load() and detaching calls release(). Requests for the same kind and URL share one FetchGroup in
 * PosterLoader2. This class touches the loader's memoryCache, inFlight map and queue only while
 * holding the loader's lock. showBitmap takes a delivered bitmap and fades it in, or takes null
 * and switches to the unavailable placeholder. The view is held weakly, so each step first checks
 * that it still exists.
 */
package cn.obdador.player;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import okhttp3.Call;

public final class CoverLoadListener implements View.OnAttachStateChangeListener {
    /**
     * True for avatars. Avatars skip the memory cache, get no placeholder drawable and keep their
     * content description.
     */
    public final boolean avatar;
    public final PosterLoader2 loader;
    public final String url;
    public final WeakReference<ImageView> imageRef;
    public final Resolution size;
    /**
     * The pending request. While it is non-null, load() does nothing, and it is the request that
     * release() cancels.
     */
    public ImageLoadRequest request;
    /**
     * Once a bitmap is shown, load() never starts again. failed blocks retries until the next
     * attach clears it.
     */
    public boolean loaded;
    public boolean failed;
    /**
     * The running fade-in, kept so release() can cancel it.
     */
    public ValueAnimator animator;

    public CoverLoadListener(ImageView imageView, PosterLoader2 loader, String url, Resolution dimen, boolean avatar) {
        this.imageRef = new WeakReference<>(imageView);
        this.loader = loader;
        this.url = url;
        this.size = dimen;
        this.avatar = avatar;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        // Clearing failed here lets a view whose last load failed try again each time it is
        // attached.
        this.failed = false;
        load();
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        release();
    }

    /**
     * Cancels the pending request under the loader lock and stops any fade. It then resets alpha
     * to 1 so a fade cut short does not leave the view transparent.
     */
    public final void release() {
        ImageLoadRequest pending = this.request;
        if (pending != null) {
            PosterLoader2 owner = pending.loader;
            synchronized (owner) {
                // The cancelled flag makes a second release of the same request do nothing, so a
                // waiter is removed from its group only once.
                if (!pending.cancelled) {
                    pending.cancelled = true;
                    FetchGroup group = pending.group;
                    if (group != null) {
                        group.waiters.remove(pending);
                        // The last waiter leaving drops the shared fetch.
                        if (pending.group.waiters.isEmpty()) {
                            Object current = pending.loader.inFlight.get(pending.group.key);
                            FetchGroup ownGroup = pending.group;
                            // inFlight is cleared only if the key still maps to this very group,
                            // so a newer group registered for the same key stays in place.
                            if (current == ownGroup) {
                                pending.loader.inFlight.remove(ownGroup.key);
                            }
                            pending.loader.queue.remove(pending.group);
                            Call call = pending.group.call;
                            if (call != null) {
                                call.cancel();
                            }
                        }
                    }
                }
            }
            this.request = null;
        }
        ValueAnimator valueAnimator = this.animator;
        if (valueAnimator != null) {
            valueAnimator.cancel();
            this.animator = null;
        }
        ImageView imageView = this.imageRef.get();
        if (imageView != null) {
            imageView.setAlpha(1.0f);
        }
    }

    /**
     * Avatars get no drawable. Covers get a CheckBoxDrawable themed by dark mode and by whether
     * the cover is unavailable or still loading, with a matching accessibility description.
     */
    public final void showPlaceholder(boolean unavailable) {
        ImageView today = this.imageRef.get();
        if (today != null) {
            today.setImageDrawable(this.avatar ? null : new CheckBoxDrawable(PlayerAppUtils.isDarkMode(today.getContext()), unavailable));
            if (!this.avatar) {
                today.setContentDescription(unavailable ? "封面暂不可用" : "封面加载中");
            }
        }
    }

    public final void load() {
        ImageView today = this.imageRef.get();
        // Nothing happens when the view is gone, a bitmap is already shown, a request is pending,
        // or the last attempt failed.
        if (today == null || this.loaded || this.request != null || this.failed) {
            return;
        }
        // Only https URLs are fetched. Any other URL fails at once and shows the unavailable
        // placeholder.
        if (!this.url.startsWith("https://")) {
            this.failed = true;
            showPlaceholder(true);
            return;
        }
        PosterLoader2 owner = this.loader;
        CallbackDispatcher callback = new CallbackDispatcher(this, 11);
        ImageLoadRequest pending;
        synchronized (owner) {
            pending = new ImageLoadRequest(owner, callback, this.size);
            // The key is prefixed with the kind, so the same URL used as an avatar and as a cover
            // gives two separate fetch groups.
            String key = (this.avatar ? "avatar:" : "cover:") + this.url;
            // Avatars are never served from the memory cache.
            ThumbnailFrame cached = this.avatar ? null : owner.memoryCache.get(key + "@" + this.size);
            // timeMs serves as an expiry: an entry is used only while it lies in the future,
            // otherwise it is removed and fetched again. The cache key adds "@" and the size, so
            // each size is cached on its own.
            if (cached != null && cached.timeMs > System.currentTimeMillis()) {
                pending.deliver(cached.bitmap);
            } else {
                if (cached != null) {
                    owner.memoryCache.remove(key + "@" + this.size);
                }
                FetchGroup group = (FetchGroup) owner.inFlight.get(key);
                if (group == null) {
                    // At most 64 queued fetches; the oldest one is dropped.
                    if (owner.queue.size() >= 64) {
                        ArrayList queue = owner.queue;
                        FetchGroup oldest = (FetchGroup) queue.remove(0);
                        owner.inFlight.remove(oldest.key);
                        ArrayList waiters = oldest.waiters;
                        int count = waiters.size();
                        // Waiters of the evicted group are each handed null rather than being left
                        // waiting.
                        for (int index = 0; index < count; index++) {
                            ((ImageLoadRequest) waiters.get(index)).deliver(null);
                        }
                    }
                    group = new FetchGroup(key, this.url, this.avatar);
                    owner.inFlight.put(key, group);
                    owner.queue.add(group);
                } else if (owner.queue.remove(group)) {
                    // A key that is already queued moves to the back of the queue instead of being
                    // fetched twice, and the new request joins its waiters.
                    owner.queue.add(group);
                }
                pending.group = group;
                group.waiters.add(pending);
                // The queue is drained on every cache miss, while the lock is still held.
                owner.drainQueue();
            }
        }
        // Stored so release() can cancel it when the view detaches.
        this.request = pending;
    }

    /**
     * Shows a delivered bitmap, fading it in when animations are on; null shows the unavailable
     * placeholder and marks the load failed until the next attach.
     */
    public final void showBitmap(Bitmap bitmap) {
        // Clearing the request first lets load() run again on a later attach.
        this.request = null;
        ImageView view = this.imageRef.get();
        if (view == null) return;
        if (bitmap == null) {
            this.failed = true;
            showPlaceholder(true);
            return;
        }
        this.loaded = true;
        view.setImageBitmap(bitmap);
        if (!this.avatar) view.setContentDescription(null);
        // Detached views, and devices with animations turned off, show the bitmap at full opacity
        // with no fade.
        if (!view.isAttachedToWindow() || !PlayerAppUtils.areAnimationsEnabled(view.getContext())) return;
        ValueAnimator fade = ValueAnimator.ofFloat(0f, 1f);
        fade.setDuration(180L);
        AttachListener attachListener = new AttachListener(fade, 0);
        AnimatorCancelOnFocusListener focusListener = new AnimatorCancelOnFocusListener(fade);
        ViewTreeObserver observer = view.getViewTreeObserver();
        fade.addUpdateListener(new FadeAnimationListener(view, fade, 0));
        fade.addListener(new AnimationCleanupListener(view, attachListener, observer, focusListener, fade));
        view.addOnAttachStateChangeListener(attachListener);
        observer.addOnWindowFocusChangeListener(focusListener);
        // Alpha is set to 0 before the 180 ms fade starts, so the full bitmap does not flash for
        // one frame first.
        view.setAlpha(0f);
        this.animator = fade;
        fade.start();
    }
}
