/*
 * Loads remote images into ImageView instances through a shared bitmap cache and a pool of three
 * worker threads, both created once in the static initializer. load clears the view, turns the
 * path into an absolute URL and tags the view with it. It then either shows a cached bitmap at
 * once or hands the fetch to the pool.
 */
package app.download;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public abstract class ImageLoader {
    public static final BitmapCache bitmapCache;
    public static final ExecutorService executor;
    public static final u3.v_2 httpClient;

    static {
        BitmapCache cache = new BitmapCache(8388608);
        bitmapCache = cache;
        executor = Executors.newFixedThreadPool(3);
        u3.u_2 builder = new u3.u_2();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        builder.b(8L);
        builder.c(12L);
        httpClient = new u3.v_2(builder);
    }

    public static void load(ImageView imageView, String str) {
        String httpsUrl;
        String base;
        imageView.setImageDrawable(null);
        // Resolve protocol-relative and site-relative paths to absolute URLs
        if (str.startsWith("//")) {
            httpsUrl = "https:".concat(str);
        } else if (str.startsWith("/")) {
            base = "https://videohost.example";
            httpsUrl = base.concat(str);
        } else {
            httpsUrl = str;
        }
        imageView.setTag(httpsUrl);
        Bitmap bitmap = (Bitmap) bitmapCache.get(httpsUrl);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        if (!httpsUrl.startsWith("https://")) {
            return;
        }
        executor.execute(new androidx.activity.DeferredAction(httpsUrl, imageView, 28));
    }
}
