/*
 * Keeps a per-owner media library in step with a server. fetchLibrary downloads the library,
 * sendQueuedOperations uploads locally queued changes in batches, and handleSyncError records
 * status and schedules backoff retries on the main handler. State lives in fields shared by these
 * methods. A generation counter is bumped whenever in-flight work should be abandoned; each
 * request carries the token it was issued with, and isCurrentRequest compares it before acting.
 * refreshOwner runs at the start of fetchLibrary, startSyncIfNeeded and the disable path of
 * setEnabled to detect a change of signed-in user, and listeners are notified after each state
 * change so screens can refresh.
 */
package cn.obdador.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are read and written without locks; fetchLibrary moves itself onto the main looper
 * when called from another thread.
 */
public final class MediaLibrarySync {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The queue passed to api.get; refreshOwner and setEnabled(false) cancel everything in it at
     * once.
     */
    public final Owner requestQueue = new Owner(4);
    public final Context appContext;
    /**
     * Holds IndexedRef entries in insertion order without duplicates; notifyListeners iterates a
     * copy, so the set can change during a callback.
     */
    public final LinkedHashSet listeners = new LinkedHashSet<>();
    public final ApiClient api;

    /**
     * Set when a forced fetch arrives while a sync is already in flight.
     */
    public boolean resyncRequested;
    /**
     * True once a sync POST has been sent; while it is set, setEnabled(false) leaves generation
     * alone so that POST's response still counts.
     */
    public boolean requestPending;
    public boolean syncEnabled;
    public boolean syncInFlight;
    public boolean retryScheduled;
    public int retryCount;
    public int generation;
    /**
     * The initial guest id never passes isOwnerValid, so no sync runs until refreshOwner picks up
     * a real user id.
     */
    public String ownerId = "guest";
    /**
     * Measured on the elapsedRealtime clock, as fetchLibrary compares it; 0 means no fetch yet.
     */
    public long lastFetchTime;
    public String statusMessage = "";
    public final TaskRunnable retryTask = new TaskRunnable(this, 6);

    public MediaLibrarySync(DuskApp context, ApiClient metadata) {
        this.appContext = context.getApplicationContext();
        this.api = metadata;
    }

    /**
     * Accepts a response only when it echoes the expected owner, carries a 32-character lowercase
     * hex epoch and has a revision that passes hasSafeInteger. A null object or an uppercase epoch
     * is rejected.
     */
    public static boolean isValidSyncResponse(JSONObject data, String ownerId) {
        return data != null && ownerId.equals(data.optString("ownerId")) && data.optString("epoch").matches("[0-9a-f]{32}") && PlayerAppUtils.hasSafeInteger(data, "revision");
    }

    /**
     * Returns true and resets all per-owner state when the signed-in id differs from ownerId.
     * Bumping generation and cancelling queued requests and retries makes any reply for the old
     * owner fail isCurrentRequest.
     */
    public final boolean refreshOwner() {
        String resolveUserId = JsonStore.resolveUserId(this.api);
        if (resolveUserId.equals(this.ownerId)) {
            return false;
        }
        this.generation++;
        this.requestQueue.cancelAll();
        cancelRetry();
        this.syncInFlight = false;
        this.requestPending = false;
        this.resyncRequested = false;
        this.retryCount = 0;
        this.lastFetchTime = 0;
        this.statusMessage = "";
        this.ownerId = resolveUserId;
        notifyListeners(false);
        return true;
    }

    public final void cancelRetry() {
        this.mainHandler.removeCallbacks(this.retryTask);
        this.retryScheduled = false;
    }

    /**
     * Sync needs a loaded profile and an owner id in UUID 8-4-4-4-12 hex form.
     */
    public final boolean isOwnerValid() {
        return this.api.profile != null && this.ownerId.matches("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    }

    /**
     * Clears the in-flight flags, then picks the outcome by failure kind: a 401 or owner_changed
     * stops retries, library_full only sets its message, and any other failure can schedule a
     * retry.
     */
    public final void handleSyncError(JSONObject data, int status) {
        this.syncInFlight = false;
        this.resyncRequested = false;
        String str = data == null ? "" : data.optString("error");
        if (status == 401 || str.equals("owner_changed")) {
            this.statusMessage = "\u767b\u5f55\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55";
            cancelRetry();
            notifyListeners(false);
        } else if (str.equals("library_full")) {
            this.statusMessage = "\u4e91\u7aef\u8bb0\u5f55\u5df2\u6ee1 \u00b7 \u5220\u9664\u8bb0\u5f55\u540e\u91cd\u8bd5";
            notifyListeners(false);
        } else {
            this.statusMessage = status == 0 ? "\u79bb\u7ebf\u5f85\u540c\u6b65 \u00b7 \u70b9\u51fb\u91cd\u8bd5" : "\u540c\u6b65\u5931\u8d25 \u00b7 \u70b9\u51fb\u91cd\u8bd5";
            notifyListeners(false);
            // Only offline (status 0), 5xx and 429 are retried, and only while sync is enabled;
            // other codes keep the failure message without a retry.
            if (this.syncEnabled && (status == 0 || status >= 500 || status == 429)) {
                // backoff starts at 10 s and doubles per retry, capped at 5 minutes
                long delay = Math.min(300000L, 10000L << Math.min(this.retryCount++, 5));
                // Example: retryCount 0 to 4 gives 10, 20, 40, 80 and 160 s; from 5 on, the shift
                // stays at 5 and 320 s is capped to 300 s. cancelRetry clears retryScheduled,
                // which is why the flag is set again afterwards.
                cancelRetry();
                this.retryScheduled = true;
                this.mainHandler.postDelayed(this.retryTask, delay);
            }
        }
    }

    /**
     * Uploads queued operations when sync is on, the owner is valid and nothing is in flight. With
     * no stored sync-epoch the upload payload would have no epoch, so a forced fetch runs instead.
     */
    public final void startSyncIfNeeded() {
        refreshOwner();
        if (this.syncEnabled && isOwnerValid() && !this.syncInFlight) {
            JsonStore ls = new JsonStore(this.appContext, this.ownerId);
            if (ls.prefs.getString("sync-epoch", "").isEmpty()) {
                fetchLibrary(true);
                return;
            }
            cancelRetry();
            this.syncInFlight = true;
            notifyListeners(false);
            // A fresh token makes every earlier callback stale.
            int token = this.generation + 1;
            this.generation = token;
            sendQueuedOperations(ls, token, this.ownerId);
        }
    }

    /**
     * Enabling sets the flag and forces a fetch. Disabling cancels queued GETs and, unless a POST
     * is pending, invalidates the generation.
     */
    public final void setEnabled(boolean enabled) {
        if (this.syncEnabled == enabled) {
            return;
        }
        if (enabled) {
            this.syncEnabled = true;
            fetchLibrary(true);
            return;
        }
        refreshOwner();
        this.requestQueue.cancelAll();
        if (!this.requestPending) {
            this.generation++;
            this.syncInFlight = false;
        }
        // syncEnabled is still true at this point, and syncInFlight was just cleared, so when
        // queued changes remain, startSyncIfNeeded can send one last batch before sync is switched
        // off.
        if (!this.requestPending && isOwnerValid()) {
            JsonStore ls = new JsonStore(this.appContext, this.ownerId);
            if (!ls.prefs.getString("sync-epoch", "").isEmpty() && ls.hasPendingSync()) {
                startSyncIfNeeded();
            }
        }
        this.syncEnabled = false;
        this.resyncRequested = false;
        // Checked again because the flush above may have posted and set requestPending; in that
        // case generation is kept so the reply still passes isCurrentRequest.
        if (!this.requestPending) {
            this.generation++;
            this.syncInFlight = false;
        }
        cancelRetry();
    }

    /**
     * dataChanged asks screens to reload their data. With false, detail screens do nothing and
     * main screens only refresh the sync status.
     */
    public final void notifyListeners(boolean dataChanged) {
        ArrayList arrayList = new ArrayList<>(this.listeners);
        int size = arrayList.size();
        int index = 0;

        while (index < size) {
            Object callback = arrayList.get(index);
            index++;
            IndexedRef ref = (IndexedRef) callback;
            String ownerId = this.ownerId;
            int mode_state = ref.index;
            BaseActivity value = ref.activity;

            // index 0 marks a detail screen; every other value is cast to MainActivity.
            switch (mode_state) {

                case 0:
                    DetailActivity detailActivity = (DetailActivity) value;
                    if (dataChanged && detailActivity.isActive() && detailActivity.isOwnerValid() && detailActivity.detail != null) {
                        detailActivity.refreshPlayButtons();
                    }
                    break;

                default:
                    MainActivity mainActivity = (MainActivity) value;
                    // Main screens signed in as someone other than ownerId are skipped, so one
                    // account's state is not shown to another.
                    if (mainActivity.isActive() && ownerId.equals(JsonStore.resolveUserId(mainActivity.session))) {
                        if (dataChanged && (mainActivity.section.equals("\u6536\u85cf") || mainActivity.section.equals("\u5386\u53f2"))) {
                            // keep the scroll position across the reload
                            Parcelable parcelable = mainActivity.catalogRecycler == null ? null : mainActivity.catalogRecycler.getLayoutManager().onSaveInstanceState();
                            mainActivity.loadSectionItems();
                            if (parcelable != null) {
                                mainActivity.catalogRecycler.getLayoutManager().onRestoreInstanceState(parcelable);
                            }
                        } else if (dataChanged && mainActivity.section.equals("\u6211\u7684")) {
                            mainActivity.refreshProfileView(true);
                        }
                        mainActivity.refreshSyncStatus();
                    }
                    break;
            }
        }
    }

    /**
     * Builds one batch of queued operations under the store's lock, marks each one as sent, and
     * posts the batch. It does nothing unless owner and token still pass isCurrentRequest.
     */
    public final void sendQueuedOperations(JsonStore client, int token, String owner) {
        if (!isCurrentRequest(owner, token)) {
            return;
        }
        if (!this.syncEnabled) {
            this.syncInFlight = false;
            notifyListeners(false);
            return;
        }
        JSONArray operations;
        synchronized (client.lock) {
            operations = new JSONArray();
            SharedPreferences.Editor edit = client.prefs.edit();
            ArrayList keys = new ArrayList<>(client.prefs.getAll().keySet());
            keys.removeIf(new NonSyncQueueFilter());
            keys.sort(new SentOrderComparator(client));
            int count = keys.size();
            // Reserves 128 bytes of the 60000-byte limit before any operation is counted.
            int totalBytes = 128;
            Integer syncState = null;
            int index = 0;
            loop:
            while (index < count) {
                Object next = keys.get(index);
                index++;
                String key = (String) next;
                if (key.startsWith("sync-queue:")) {
                    JSONObject envelope = client.readJsonPref(key);
                    if (envelope != null) {
                        // An operation already marked sent is sent again unchanged; otherwise the
                        // pending next version is used.
                        JSONObject op = envelope.optJSONObject("sent");
                        if (op == null) {
                            op = envelope.optJSONObject("next");
                        }
                        if (op != null) {
                            // A batch holds operations of one sync state only: the first operation
                            // fixes the state, and the first one that differs ends the batch.
                            // Example: states 1, 1, 2 send two operations.
                            if (syncState == null) {
                                syncState = JsonStore.syncStateOf(op);
                            } else if (syncState.intValue() != JsonStore.syncStateOf(op)) {
                                break;
                            }
                            int opBytes = op.toString().getBytes(StandardCharsets.UTF_8).length;
                            // a batch holds at most 20 operations and 60000 bytes
                            if (operations.length() < 20) {
                                // Example: 128 + 29000 = 29128 and + 30000 = 59128 both fit, but a
                                // further 1000-byte operation gives 60128 and stops the batch.
                                // That operation and later ones wait for the next round.
                                int nextTotal = totalBytes + opBytes;
                                if (nextTotal <= 60000) {
                                    try {
                                        // Moves the pending version into sent and drops next,
                                        // writing the envelope through the editor that is applied
                                        // after the loop.
                                        if (!envelope.has("sent")) {
                                            envelope.put("sent", op);
                                            envelope.remove("next");
                                            edit.putString(key, envelope.toString());
                                        }
                                        operations.put(PlayerAppUtils.copyJson(op));
                                        totalBytes = nextTotal;
                                    } catch (JSONException e) {
                                    }
                                    continue;
                                }
                                break loop;
                            }
                            break loop;
                        }
                    }
                }
            }
            edit.apply();
        }
        // An empty batch means nothing is left to upload, so the success time is stored, the retry
        // count and message are cleared, and listeners reload their data.
        if (operations.length() == 0) {
            this.syncInFlight = false;
            this.retryCount = 0;
            client.prefs.edit().putLong("sync-last-success", System.currentTimeMillis()).apply();
            this.statusMessage = "";
            notifyListeners(true);
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put("ownerId", owner).put("epoch", client.prefs.getString("sync-epoch", "")).put("operations", operations);
        } catch (JSONException badPayload) {
            // A failure while building the JSON payload is treated like a 502, so it can schedule
            // a retry.
            handleSyncError(null, 502);
            return;
        }
        // Set before posting so that a later setEnabled(false) keeps this request's generation
        // valid.
        this.requestPending = true;
        this.api.post("/api/auth/media-library/sync", payload, new SyncCallback(this, token, owner, client, operations, 1));
    }

    public final void fetchLibrary(boolean force) {
        // Off the main thread, the call re-posts itself through TaskRunnable3, so all state
        // changes happen on the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            TaskRunnable3 task = new TaskRunnable3(0, this, force);
            this.mainHandler.post(task);
            return;
        }
        boolean ownerChanged = refreshOwner();
        if (!this.syncEnabled || !isOwnerValid()) {
            return;
        }
        // A forced fetch during a sync is recorded in resyncRequested instead of running in
        // parallel.
        if (this.syncInFlight) {
            if (force) {
                this.resyncRequested = true;
            }
            return;
        }

        JsonStore client = new JsonStore(this.appContext, this.ownerId);
        // Without force, an owner change or pending uploads, fetches are throttled to one per 60
        // s. Example: lastFetchTime 100000 and now 150000 gives 50000 < 60000, so nothing is
        // requested.
        boolean requestNeeded = force || ownerChanged || client.hasPendingSync() || this.lastFetchTime <= 0L || SystemClock.elapsedRealtime() - this.lastFetchTime >= 60000L;
        if (!requestNeeded) {
            return;
        }
        cancelRetry();
        this.resyncRequested = false;
        this.syncInFlight = true;
        statusMessage = "";
        String owner = this.ownerId;
        // The pre-increment makes the captured token equal the new generation.
        int token = ++this.generation;
        notifyListeners(false);
        String url = "/api/auth/media-library?ownerId=" + ApiClient.urlEncode(owner);
        MediaLibraryCallback callback = new MediaLibraryCallback(this, token, owner, client, 4);
        this.api.get(url, this.requestQueue, callback);
    }

    /**
     * Returns the first status that applies, in this order: owner mismatch, invalid owner, in
     * flight, stored message, overflow flag, pending queue, held conflicts, then the last success
     * time.
     */
    public final String getSyncStatusText() {
        if (!JsonStore.resolveUserId(this.api).equals(this.ownerId)) {
            return this.api.profile == null ? "\u4ec5\u4fdd\u5b58\u5728\u672c\u673a" : "\u5f85\u540c\u6b65";
        }
        if (!isOwnerValid()) {
            return "\u4ec5\u4fdd\u5b58\u5728\u672c\u673a";
        }
        if (syncInFlight) {
            return "\u6b63\u5728\u540c\u6b65";
        }
        if (!this.statusMessage.isEmpty()) {
            return this.statusMessage;
        }
        JsonStore client = new JsonStore(this.appContext, this.ownerId);
        if (client.prefs.getBoolean("sync-overflow", false)) {
            return "\u90e8\u5206\u8bb0\u5f55\u4ec5\u5728\u672c\u673a \u00b7 \u5f85\u63d0\u4ea4\u961f\u5217\u5df2\u6ee1";
        }
        if (client.hasPendingSync()) {
            return "\u5f85\u540c\u6b65";
        }
        if (client.prefs.getBoolean("sync-has-held", false)) {
            return "\u90e8\u5206\u66f4\u6539\u6709\u51b2\u7a81 \u00b7 \u5df2\u91c7\u7528\u4e91\u7aef\u8bb0\u5f55";
        }
        return client.prefs.getLong("sync-last-success", 0L) > 0L ? "\u5df2\u540c\u6b65" : "\u5f85\u540c\u6b65";
    }

    /**
     * A stale owner triggers refreshOwner and returns false. Otherwise the request counts only
     * while sync is enabled or a POST is pending, and only if its token equals the current
     * generation.
     */
    public final boolean isCurrentRequest(String ownerId, int generation) {
        if (!ownerId.equals(JsonStore.resolveUserId(this.api))) {
            refreshOwner();
            return false;
        }
        return (this.syncEnabled || this.requestPending) && generation == this.generation && this.ownerId.equals(ownerId);
    }
}
