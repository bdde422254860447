/*
 * Collects player settings built from a Context. The one constructor fills every field with fixed
 * defaults: it creates MediaFactory instances with kinds 1 to 4 and an ExtractorSupplier, and
 * takes the calling thread's looper. Only audioFactory, extractorFactory and released are
 * non-final, so they are the only fields callers can change later.
 */
package app.media;

import android.content.Context;
import android.os.Looper;

import app.async.DownloadConstants;
import app.async.TypeDefaults;
import app.core.MediaItemHolder;
import app.extractor.ExtractorSupplier;
import app.support.DefaultsLoader;
import app.util.ObjectSupplier;

public final class PlayerConfig {
    public final Context context;
    public final MediaFactory videoFactory;
    /**
     * Typed as ObjectSupplier and left non-final, so any supplier can replace the default
     * MediaFactory after construction.
     */
    public ObjectSupplier audioFactory;
    public final MediaFactory textFactory;
    public ObjectSupplier extractorFactory;
    public final MediaFactory metadataFactory;
    public final Looper looper;
    public final MediaItemHolder loadConfig;
    public final int threadCount;
    public final boolean enabled;
    public final RecordHolder policy;
    public final long connectTimeoutMs;
    public final long readTimeoutMs;
    public final long idleTimeoutMs;
    public final NetworkPolicy networkPolicy;
    public final EpisodeDownloadListener backoff;
    public final TypeDefaults typeDefaults;
    public final long minBufferMs;
    public final long maxBufferMs;
    public final boolean autoPlay;
    public final String language;
    public final int threadPriority;
    /**
     * Starts false because the constructor never sets it.
     */
    public boolean released;

    public PlayerConfig(Context context) {
        MediaFactory videoFactory = new MediaFactory(context, 1);
        MediaFactory audioFactory = new MediaFactory(context, 2);
        MediaFactory textFactory = new MediaFactory(context, 3);
        ExtractorSupplier mediaFactory = new ExtractorSupplier(1);
        MediaFactory mediaFactory2 = new MediaFactory(context, 4);
        // The factories are built before this check. A null context reaches the throw of null,
        // which raises a NullPointerException, so no config is returned.
        if (context != null) {
            this.context = context;
            this.videoFactory = videoFactory;
            this.audioFactory = audioFactory;
            this.textFactory = textFactory;
            this.extractorFactory = mediaFactory;
            this.metadataFactory = mediaFactory2;
            Looper looper = Looper.myLooper();
            // A thread without a Looper, such as a plain worker thread, falls back to the main
            // looper, so the config always holds a non-null looper.
            this.looper = looper != null ? looper : Looper.getMainLooper();
            this.loadConfig = MediaItemHolder.DEFAULT;
            this.threadCount = 1;
            this.enabled = true;
            this.policy = RecordHolder.DEFAULT;
            this.connectTimeoutMs = 5000;
            this.readTimeoutMs = 15000;
            this.idleTimeoutMs = 3000;
            this.networkPolicy = NetworkPolicy.DEFAULT;
            // Both backoff values pass through DownloadConstants.convertDuration before they reach
            // the listener.
            this.backoff = new EpisodeDownloadListener(DownloadConstants.convertDuration(20L), DownloadConstants.convertDuration(500L));
            this.typeDefaults = TypeDefaults.DEFAULT;
            this.minBufferMs = 500;
            this.maxBufferMs = 2000;
            this.autoPlay = true;
            this.language = "";
            this.threadPriority = -1000;
            new DefaultsLoader();
            return;
        }
        throw null;
    }
}
