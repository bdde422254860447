package cn.obdador.player;

import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One callback for several responses, chosen by kind: 1 applies the session loaded by
 * AccountActivity; 3 resolves an anime episode for DownloadActivity; 4 applies a fetched media library (GET /api/auth/media-library) for
 * MediaLibrarySync. owner, first and second are cast per kind.
 */
public final class MediaLibraryCallback implements ApiCallback {
    public final int kind;
    public final Object owner;
    public final int seq;
    public final Object first;
    public final Object second;

    public MediaLibraryCallback(Object owner, int seq, Object first, Object second, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.seq = seq;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onResponse(JSONObject response, String error, int status) {
        switch (kind) {
            case 1: {
                // AccountActivity.loadSession: only the newest load of a live screen is applied.
                AccountActivity a = (AccountActivity) owner;
                JSONObject userAtRequest = (JSONObject) first;
                if (!a.isActive() || a.finishing || seq != a.requestSeq) return;
                if (error != null && status != 401) {
                    a.showError((android.widget.LinearLayout) second, error, new AccountActionRunnable(a, 14));
                    return;
                }
                // A 401, or a session without a user, means nobody is signed in.
                JSONObject user = error == null && response != null && response.optBoolean("authenticated")
                        ? response.optJSONObject("user") : null;
                if (user == null) {
                    if (a.session.profile == userAtRequest) a.session.profile = null;
                    a.exitAccount();
                    return;
                }
                if (a.session.profile == userAtRequest) a.session.profile = user;
                String key = AccountActivity.accountKeyOf(user);
                // A screen restored for another account does not carry over to this one.
                if (!a.ownerKey.isEmpty() && !a.ownerKey.equals(key)) {
                    a.exitAccount();
                    return;
                }
                a.ownerKey = key;
                // A pick parked while the session loaded is applied now.
                if (!a.pendingAvatarUri.isEmpty() && a.pickerOwner.equals(key)) {
                    android.net.Uri uri = android.net.Uri.parse(a.pendingAvatarUri);
                    a.pendingAvatarUri = "";
                    a.pickerOwner = "";
                    a.avatarViewModel.load(a.getContentResolver(), uri, key, a.pickerRevision);
                }
                a.renderPage();
                break;
            }
            case 3: {
                // DownloadActivity, anime: the detail gives the episode's id, whose resolve reply
                // goes to the media-info callback in first. Errors go there unchanged.
                DownloadActivity activity = (DownloadActivity) owner;
                ApiCallback next = (ApiCallback) first;
                JSONObject item = (JSONObject) second;
                if (!activity.isCurrentRequest(seq)) return;
                if (error != null || response == null) {
                    next.onResponse(response, error, status);
                    return;
                }
                JSONArray roads = response.optJSONArray("roads");
                JSONObject road = roads == null ? null : roads.optJSONObject(item.optInt("road"));
                JSONArray episodes = road == null ? null : road.optJSONArray("episodes");
                JSONObject episode = episodes == null ? null : episodes.optJSONObject(item.optInt("episode"));
                String episodeId = episode == null ? "" : episode.optString("id");
                if (episodeId.isEmpty()) {
                    activity.showStatus("此来源暂不支持离线下载，请更换来源。", false);
                    return;
                }
                activity.session.get("/mp4player/api/resolve?id=" + ApiClient.urlEncode(episodeId), null, next);
                break;
            }
            case 4: {
                MediaLibrarySync sync = (MediaLibrarySync) owner;
                String ownerId = (String) first;
                JsonStore store = (JsonStore) second;
                if (!sync.isCurrentRequest(ownerId, seq)) return;
                if (error != null) {
                    sync.handleSyncError(response, status);
                    return;
                }
                JSONArray items = response == null ? null : response.optJSONArray("items");
                if (!MediaLibrarySync.isValidSyncResponse(response, ownerId) || items == null) {
                    sync.handleSyncError(null, 502);
                    return;
                }
                synchronized (store.lock) {
                    SharedPreferences.Editor edit = store.prefs.edit();
                    String epoch = response.optString("epoch");
                    boolean reset = !epoch.equals(store.prefs.getString("sync-epoch", ""));
                    if (reset) {
                        // A new epoch voids the records of the old one.
                        for (String key : store.prefs.getAll().keySet()) {
                            if (key.startsWith("sync-record:")) edit.remove(key);
                        }
                        edit.putString("sync-epoch", epoch);
                    }
                    HashSet<String> pending = store.pendingKeys();
                    HashMap<String, Long> revisions = new HashMap<>();
                    JSONArray favorites = store.readArrayPref("favorites");
                    JSONArray history = store.readArrayPref("history");
                    // Items come newest first; each merge puts its item on top, so walk backwards.
                    for (int i = items.length() - 1; i >= 0; i--) {
                        JSONObject item = PlayerAppUtils.sanitizeSyncItem(items.optJSONObject(i));
                        if (item == null) continue;
                        String key = PlayerAppUtils.joinKey(item.optString("kind"), item.optString("workKey"));
                        edit.putString("sync-record:" + key, item.toString());
                        revisions.put(key, item.optLong("revision"));
                        // A local change still queued or held keeps the local copy until its push settles.
                        if (pending.contains(key)) continue;
                        boolean favorite = "favorite".equals(item.optString("kind"));
                        JSONArray array = JsonStore.withoutKey(favorite ? favorites : history, item.optString("workKey"));
                        if (!item.optBoolean("deleted")) {
                            JSONObject merged = PlayerAppUtils.toLibraryItem(item);
                            if (merged != null) array = JsonStore.mergeItemInto(array, merged, false);
                            JsonStore.putEpisodePosition(edit, item);
                        }
                        if (favorite) favorites = array;
                        else history = array;
                    }
                    if (reset) {
                        // Queued changes go out again against the new epoch's records.
                        for (String key : pending) {
                            JSONObject local = store.readJsonPref("sync-queue:" + key);
                            JSONObject op = local == null ? null : local.optJSONObject(local.has("next") ? "next" : "sent");
                            if (op == null) continue;
                            try {
                                Long revision = revisions.get(key);
                                op.put("baseRevision", revision == null ? 0L : revision.longValue());
                                local.remove("sent");
                                local.remove("rejected");
                                edit.putString("sync-queue:" + key, local.put("next", op).toString());
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    edit.putString("favorites", favorites.toString());
                    edit.putString("history", history.toString());
                    edit.apply();
                }
                sync.lastFetchTime = SystemClock.elapsedRealtime();
                sync.retryCount = 0;
                sync.syncInFlight = false;
                sync.notifyListeners(true);
                // A fetch forced meanwhile runs again; otherwise queued changes are pushed (an
                // empty queue marks the library as synced).
                if (sync.resyncRequested) sync.fetchLibrary(true);
                else sync.startSyncIfNeeded();
                break;
            }
        }
    }
}
