/*
 * Loads poster and avatar images into ImageViews through one lazily created PosterLoader2, binding
 * a CoverLoadListener to each view through a view tag. A view keeps its binding while the URL,
 * size bucket and avatar flag stay the same; otherwise the old binding is released and replaced.
 * This method starts a load only for a view that is attached.
 */
package cn.obdador.player;

import android.content.Context;
import android.util.LruCache;
import android.widget.ImageView;

import org.json.JSONObject;

public abstract class PosterLoader {
    /**
     * Without a sizeOf override each entry counts as one, so the cache holds at most 192 entries.
     */
    public static final LruCache posterCache = new LruCache(192);

    public static PosterLoader2 loader;

    public static void loadCover(ImageView view, JSONObject card, JSONObject detail, int w, int h) {
        // Order of preference: detail's coverProxy, card's coverProxy, detail's cover, then card's
        // cover; a null object or blank value passes to the next, and the result may stay empty.
        String url = detail == null ? "" : detail.optString("coverProxy", "").trim();
        if (url.isEmpty()) url = card == null ? "" : card.optString("coverProxy", "").trim();
        if (url.isEmpty()) url = detail == null ? "" : detail.optString("cover", "").trim();
        if (url.isEmpty()) url = card == null ? "" : card.optString("cover", "").trim();
        load(view, url, w, h, false);
    }

    public static void load(ImageView view, String url, int w, int h, boolean avatar) {
        // Protocol-relative URLs get https, and root-relative paths get a fixed https host in
        // front.
        if (url.startsWith("//")) url = "https:" + url;
        else if (url.startsWith("/")) url = "https://media-service.example" + url;
        Context context = view.getContext();
        PosterLoader2 l;
        // The lock makes concurrent first calls share one loader built from the application
        // context.
        synchronized (PosterLoader.class) {
            if (loader == null) loader = PosterLoader2.fromContext(context.getApplicationContext());
            l = loader;
        }
        // 目标尺寸按档位纳入绑定身份：同一个 View 先小后大时也会重新加载
        Resolution target = new Resolution(
                PosterLoader2.pickSizeBucket(w, l.lowMemory ? 400 : 600),
                PosterLoader2.pickSizeBucket(h, l.lowMemory ? 600 : 900));
        CoverLoadListener prev = (CoverLoadListener) view.getTag(R.id.poster_binding);
        if (prev == null || !prev.url.equals(url) || !prev.size.equals(target)
                || prev.avatar != avatar) {
            if (prev != null) {
                prev.release();
                view.removeOnAttachStateChangeListener(prev);
                view.setTag(R.id.poster_binding, null);
                view.setImageDrawable(null);
            }
            CoverLoadListener binding = new CoverLoadListener(view, l, url, target, avatar);
            view.setTag(R.id.poster_binding, binding);
            binding.showPlaceholder(false);
            view.addOnAttachStateChangeListener(binding);
            // A detached view is only registered; this method starts no load for it.
            if (view.isAttachedToWindow()) binding.load();
        } else if (view.isAttachedToWindow()) {
            // Same binding: it is only asked to load again, without clearing the image or showing
            // a placeholder.
            prev.load();
        }
    }

}
