/*
 * Bundles three unrelated callbacks in one class, choosing what `target` is by the interface
 * method called. `onResult` receives a prepared download helper for a `DownloadActivity`,
 * registers its listener, starts page refreshes and may move a pending download on toward
 * starting. `onResponse` parses the source lists of a `MainActivity` catalog response into a
 * `SourceRegistry` and resets catalog paging and filters when the current category's sources
 * changed. `run` reads one 40-row page of downloads from the helper's index, newest row first. In
 * the two callbacks `requestId` is a staleness token; in `run` it is the requested page number.
 */
package cn.obdador.player;

import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlayerCallback2 implements ResultListener, ApiCallback, IoTask {
    public final int mode;
    /**
     * Each interface method casts this to a different concrete type, so an instance must only be
     * invoked through the interface that matches the object it was built with.
     */
    public final Object target;
    /**
     * Compared against the target's current counter so that results of superseded requests are
     * ignored; `run` uses it as the page index instead.
     */
    public final int requestId;

    public PlayerCallback2(int i, int i2, Object obj) {
        this.mode = i2;
        this.target = obj;
        this.requestId = i;
    }

    @Override
    public final void onResult(DownloadHelper downloadHelper, String str) {
        DownloadActivity activity = (DownloadActivity) target;
        app.tasks.DownloadRefresher pageRunnable = activity.pageRunnable;
        Handler handler = activity.handler;
        DownloadListener emptyListener = activity.downloadListener;
        // Results that arrive while the activity is hidden or inactive are dropped without
        // clearing `pageTask`.
        if (!activity.visible || !activity.isActive()) {
            return;
        }
        int i = this.requestId;
        int i2 = activity.stopCount;
        // A mismatch means a newer load was started after this one, so this result is stale.
        if (i != i2) {
            return;
        }
        // Cleared before the branches, so both the error path and the success path mark loading as
        // finished.
        activity.pageTask = null;
        if (str != null) {
            activity.statusText.setText(str);
            // An error leaves the retry button showing.
            activity.retryButton.setVisibility(View.VISIBLE);
            return;
        }
        activity.downloader = downloadHelper;
        androidx.media3.exoplayer.offline.DownloadManager downloadManager = downloadHelper.downloadManager;
        // Removing before adding keeps the listener registered only once if it was already
        // attached to this manager.
        downloadManager.removeListener(emptyListener);
        androidx.media3.exoplayer.offline.DownloadManager downloadManager2 = activity.downloader.downloadManager;
        downloadManager2.addListener(emptyListener);
        activity.loadPage(false);
        // Removing first leaves at most one queued copy of the refresh runnable.
        handler.removeCallbacks(pageRunnable);
        handler.post(pageRunnable);
        JSONObject pendingJson = activity.pendingJson;
        if (pendingJson == null) {
            return;
        }
        // Without a permission request the pending JSON is resolved directly; `started` makes this
        // happen once.
        if (activity.permissionRequest == null) {
            if (activity.started) {
                return;
            }
            activity.started = true;
            activity.resolveTask(pendingJson, activity.replacing, false);
            return;
        }
        boolean wasStarted = activity.started;
        activity.started = true;
        activity.showStatus("下载已准备好，等待开始。", false);
        Button button = activity.createButton("开始下载", new DownloadAction(activity, 1));
        activity.statusLayout.addView(button);
        // A space check is requested only on a first start while a permission step is awaited and
        // notifications are allowed; on SDK 33 or later that needs the runtime grant. For example,
        // with `wasStarted` false, `awaitingPermission` true, SDK 34 and the permission granted,
        // `requestSpaceCheck` runs.
        if (wasStarted || activity.awaitingPermission) {
            if (!wasStarted && (Build.VERSION.SDK_INT < 33 || activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == 0)) {
                activity.requestSpaceCheck();
                return;
            }
            return;
        }
        // Reached only on a first start with no permission step awaited.
        activity.refreshSpace();
    }

    @Override
    public final void onResponse(JSONObject jSONObject, String str, int i) {
        SourceRegistry registry;
        MainActivity activity = (MainActivity) this.target;
        // Dropped responses leave `sourcesLoading` untouched, because a newer request owns it.
        if (!activity.isActive() || this.requestId != activity.sourcesRequestId) {
            return;
        }
        activity.sourcesLoading = false;
        // On error the previously loaded sources are kept as they are.
        if (str != null) {
            return;
        } else {
            SourceRegistry parsed = SourceRegistry.empty();
            String[] categories = {"anime", "movie", "tv"};
            String[] arrayKeys = {"sources", "movies", "tv"};
            for (int i3 = 0; i3 < 3; i3++) {
                JSONArray jSONArray = null;
                if (jSONObject != null) {
                    jSONArray = jSONObject.optJSONArray(arrayKeys[i3]);
                }
                // A missing array leaves that category out of the registry instead of storing an
                // empty map.
                if (jSONArray != null) {
                    LinkedHashMap linkedHashMap = new LinkedHashMap();
                    for (int i4 = 0; i4 < jSONArray.length(); i4++) {
                        JSONObject optJSONObject = jSONArray.optJSONObject(i4);
                        if (optJSONObject != null) {
                            String trim = optJSONObject.optString("id").trim();
                            // Ids must be non-empty after trimming, at most 80 characters, free of
                            // control characters and not "all", which is the filter value for no
                            // filter. The first object wins for a duplicate id, and the
                            // LinkedHashMap keeps response order. For example, " a ", "a" and
                            // "all" yield one entry "a" holding the first object.
                            if (!trim.isEmpty() && trim.length() <= 80 && !trim.equals("all") && !trim.matches(".*[\\p{Cntrl}].*") && !linkedHashMap.containsKey(trim)) {
                                linkedHashMap.put(trim, optJSONObject);
                            }
                        }
                    }
                    parsed.sourcesByCategory.put(categories[i3], linkedHashMap);
                }
            }
            registry = parsed;
        }
        // Only the current category's signature is compared, so changes confined to other
        // categories do not reset the view.
        boolean equals = activity.catalogSources.signature(activity.category).equals(registry.signature(activity.category));
        activity.catalogSources = registry;
        activity.catalogState.sourceRegistry = registry;
        activity.catalogState.lastFetchTime = SystemClock.elapsedRealtime();
        if (!equals) {
            activity.saveCatalogScroll();
            EditText editText = activity.searchInput;
            // The query is read before views are rebuilt so it can be put back into the new search
            // field.
            String obj = editText == null ? activity.query : editText.getText().toString();
            if (activity.isSourceFilterUnavailable()) {
                activity.sourceFilter = "all";
            }
            activity.pruneInvalidFilters();
            // Clearing the cache key and page forces the catalog to reload from its first page.
            activity.catalogState.cacheKey = "";
            activity.catalogPage = 0;
            activity.catalogLayoutState = null;
            if (activity.section.equals("片库")) {
                activity.rebuildViews();
                activity.searchInput.setText(obj);
            }
        }
    }

    @Override
    public final Object run() throws java.io.IOException {
        DownloadHelper downloadHelper = (DownloadHelper) this.target;
        int i = this.requestId;
        PagedResult pagedResult;
        androidx.media3.exoplayer.offline.DefaultDownloadIndex cursorDatabase = downloadHelper.downloadIndex;
        // An empty state array asks the media3 index for downloads in every state.
        int[] states = new int[0];
        // Try-with-resources closes the cursor even if reading a row throws.
        try (androidx.media3.exoplayer.offline.DownloadCursor cursor = cursorDatabase.getDownloads(states)) {
            int total = cursor.getCount();
            int count = total - 1;
            // Pages of 40 rows, read backwards from the last row.
            int max = Math.max(0, Math.min(i, Math.max(0, count / 40)));
            int i2 = count - (max * 40);
            ArrayList arrayList = new ArrayList(40);
            for (int i3 = i2; i3 >= 0 && arrayList.size() < 40; i3--) {
                if (cursor.moveToPosition(i3)) {
                    arrayList.add(cursor.getDownload());
                }
            }
            // The clamped page and the total are returned so the caller can correct an
            // out-of-range request.
            pagedResult = new PagedResult(arrayList, max, total);
        }
        return pagedResult;
    }
}
