/*
 * createFactory opens the index and cache into static fields, the constructor takes them over, and
 * getInstance builds the single instance under the class lock. requestReady queues a listener and
 * either posts a flush at once or starts one init task on TaskExecutor. flushPending then hands
 * the store to every queued listener that was not cancelled. The DownloadManager calls
 * createDownloader for each request, which builds a fetch chain from that request's metadata. The
 * static helpers read that metadata, format sizes, open the download screen and remove downloads.
 */
package cn.obdador.player;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.media3.common.MediaItem;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.offline.DefaultDownloadIndex;
import androidx.media3.exoplayer.offline.DefaultDownloaderFactory;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.offline.Downloader;
import androidx.media3.exoplayer.offline.DownloaderFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import okhttp3.OkHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's offline store: one DownloadManager over a download index and a SimpleCache kept under
 * the files directory, so uninstalling the app deletes the downloads. Each download fetches through
 * its own data source chain, built from the metadata JSON the request carries.
 */
public final class DownloadHelper implements DownloaderFactory {
    /**
     * volatile so requestReady, which reads it without the lock, sees an instance that getInstance
     * built under the lock.
     */
    public static volatile DownloadHelper instance;
    // Touched only on the main thread.
    public static final ArrayList<StateHolder> pendingRequests = new ArrayList<>();
    /**
     * Set when requestReady starts the init task and cleared by flushPending. Calls made in
     * between only queue, so they share one init run.
     */
    public static boolean initRunning;
    // Opened off the main thread by createFactory, then taken over by the instance.
    public static DefaultDownloadIndex preparedIndex;
    public static SimpleCache preparedCache;

    public final Context appContext;
    public final DefaultDownloadIndex downloadIndex;
    public final SimpleCache cache;
    public final SharedPreferences preferences;
    public final DownloadManager downloadManager;

    /**
     * Reads preparedIndex and preparedCache, so createFactory must run first; getInstance makes
     * sure of that. The manager gets this object as its DownloaderFactory, so each request reaches
     * createDownloader.
     */
    public DownloadHelper(Context context) {
        appContext = context;
        downloadIndex = preparedIndex;
        cache = preparedCache;
        preferences = context.getSharedPreferences("offline-downloads", Context.MODE_PRIVATE);
        downloadManager = new DownloadManager(context, downloadIndex, this);
        downloadManager.addListener(new DownloadStateListener(this));
    }

    /** The disk-heavy part: database, download index and cache directory. */
    public static void createFactory(Context context) {
        synchronized (DownloadHelper.class) {
            // preparedIndex is set last, after the cache. A non-null index therefore means both
            // statics are ready, and a repeat call returns at once.
            if (preparedIndex != null) return;
            StandaloneDatabaseProvider database = new StandaloneDatabaseProvider(context);
            DefaultDownloadIndex index = new DefaultDownloadIndex(database);
            try {
                // Querying and closing a cursor opens the index tables now rather than on first
                // use. An IOException becomes an IllegalStateException.
                index.getDownloads().close();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            preparedCache = new SimpleCache(new File(context.getFilesDir(), "offline"), new NoOpCacheEvictor(), database);
            preparedIndex = index;
        }
    }

    /** Must run on the main thread: the DownloadManager takes the calling looper. */
    public static DownloadHelper getInstance(Context context) {
        synchronized (DownloadHelper.class) {
            // createFactory takes the same class lock again, which is allowed because Java
            // monitors are reentrant.
            if (instance == null) {
                createFactory(context.getApplicationContext());
                instance = new DownloadHelper(context.getApplicationContext());
            }
            return instance;
        }
    }

    /**
     * Hands the ready store to listener on the main thread, opening it first when needed. The
     * returned action drops the answer when cancelled.
     */
    public static CancellableAction requestReady(Context context, ResultListener listener) {
        Context appContext = context.getApplicationContext();
        StateHolder holder = new StateHolder(listener);
        holder.store.onCancel = new DownloadTaskRunnable(holder, 0);
        // Queued before either branch, so the flush from either path finds this holder.
        pendingRequests.add(holder);
        DownloadHelper helper = instance;
        // An initialized manager only needs the queue delivered on a later main-loop turn, with a
        // null error.
        if (helper != null && helper.downloadManager.isInitialized()) {
            TaskExecutor.mainHandler.post(() -> flushPending(helper, null));
        } else if (!initRunning) {
            initRunning = true;
            TaskExecutor.submit("init", new CallbackDispatcher(appContext, 6), new LocalDownloadCallback(appContext));
        }
        return holder.store;
    }

    /**
     * The queue is copied and cleared before any listener is called. A listener that calls
     * requestReady again is queued for a later flush and does not change the list being walked.
     * Each host is nulled before use, and cancelled holders are skipped.
     */
    public static void flushPending(DownloadHelper helper, String error) {
        initRunning = false;
        ArrayList<StateHolder> holders = new ArrayList<>(pendingRequests);
        pendingRequests.clear();
        for (StateHolder holder : holders) {
            ResultListener host = holder.host;
            holder.host = null;
            if (host != null && !holder.store.cancelled) host.onResult(helper, error);
        }
    }

    @Override
    public final Downloader createDownloader(DownloadRequest request) {
        // parseJson does not throw; bad metadata gives an empty object and so the session
        // transport.
        DataSource.Factory upstream = buildDataSource(appContext, parseJson(request));
        File storageDir = appContext.getFilesDir();
        // One action per downloader, shared by every upstream source it creates, each guarded
        // against the files directory that holds the cache.
        PostedTaskRunnable lowSpaceAction = new PostedTaskRunnable(this, request, 0);
        CacheDataSource.Factory factory = new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(() -> new DiskSpaceGuardDataSource(upstream.createDataSource(), storageDir, lowSpaceAction))
                .setCacheKeyFactory(new CallbackDispatcher(request, 4));
        // Runnable::run makes the downloader run its work on the calling thread instead of handing
        // it to another executor.
        return new DefaultDownloaderFactory(factory, Runnable::run).createDownloader(request);
    }

    /**
     * Relay downloads go through the session client, which carries the login cookies. Direct ones
     * use a plain client with the source's own headers.
     */
    public static DataSource.Factory buildDataSource(Context context, JSONObject info) {
        // Any transport other than exactly direct, including a missing one, takes the session
        // path.
        boolean direct = "direct".equals(info.optString("transport"));
        HashMap<String, String> headers = new HashMap<>();
        OkHttpClient client;
        if (direct) {
            JSONObject values = info.optJSONObject("headers");
            // A missing headers object gives a null iterator, so the loop is skipped. Each value
            // is read as a string.
            for (Iterator<String> keys = values == null ? null : values.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                headers.put(key, values.optString(key));
            }
            client = new OkHttpClient.Builder().addInterceptor(new MediaRedirectInterceptor(1)).build();
        } else {
            ApiClient session = ((DuskApp) context.getApplicationContext()).database();
            client = session.client.newBuilder().addInterceptor(new MediaRedirectInterceptor(0)).build();
        }
        // The lookup is case-sensitive, so a header named user-agent keeps the default agent but
        // is still sent as a request property.
        String userAgent = headers.getOrDefault("User-Agent", "ObdaDor-Android/2.5.9");
        return new OkHttpDataSource.Factory(client).setUserAgent(userAgent).setDefaultRequestProperties(headers);
    }

    /** The metadata JSON stored in the request, or an empty object. */
    public static JSONObject parseJson(DownloadRequest request) {
        try {
            // A null data array makes the String constructor throw; the RuntimeException catch
            // turns that into an empty object.
            return new JSONObject(new String(request.data, StandardCharsets.UTF_8));
        } catch (JSONException | RuntimeException e) {
            return new JSONObject();
        }
    }

    public static MediaItem toMediaItem(Download download) {
        return download.request.toMediaItem();
    }

    /**
     * Binary steps: 1023 gives "1023 B", 1536 gives "1.5 KB", 1572864 gives "1.5 MB". Locale.ROOT
     * keeps the decimal point a dot.
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0);
        return String.format(Locale.ROOT, "%.2f GB", bytes / 1073741824.0);
    }

    /**
     * Opens the download screen for one episode. The id is stable per title, line and episode, so
     * choosing the same episode again finds the existing download.
     */
    public static void startDownload(BaseActivity activity, JSONObject card, JSONObject detail, int road, int episode) {
        try {
            JSONObject line = detail.getJSONArray("roads").getJSONObject(road);
            JSONArray episodes = line.getJSONArray("episodes");
            JSONObject item = episodes.getJSONObject(episode);
            // optString returns an empty string when a field is missing, so a card with neither
            // key nor id gets an empty id.
            String stableId = card.optString("key", card.optString("id"));
            // The id is the JSON text of source, category, stable id, road and episode, for
            // example ["s","c","k1",0,2] for road 0, episode 2. The fallback episode name counts
            // from one.
            JSONObject json = new JSONObject()
                    .put("id", stableId.isEmpty() ? "" : new JSONArray().put(card.optString("source")).put(card.optString("category")).put(stableId).put(road).put(episode).toString())
                    .put("card_id", card.optString("id"))
                    .put("film_key", card.optString("key"))
                    .put("title", card.optString("title"))
                    .put("source", card.optString("source"))
                    .put("category", card.optString("category"))
                    .put("road", road)
                    .put("episode", episode)
                    .put("road_name", line.optString("name"))
                    .put("episode_name", item.optString("name", "第 " + (episode + 1) + " 集"));
            activity.startActivity(new Intent(activity, DownloadActivity.class).putExtra("download", json.toString()));
        } catch (JSONException | RuntimeException e) {
            activity.showToast("此线路暂无可下载剧集");
        }
    }

    public final void removeDownload(String id) {
        // Removal goes through the download service with foreground set to false, not through
        // downloadManager directly.
        DownloadService.sendRemoveDownload(appContext, OfflineDownloadService.class, id, false);
    }
}
