/*
 * Keeps each user's favorites and history as JSON arrays in a SharedPreferences file named after
 * the user id, and keeps pending server sync entries for signed-in users in the same file.
 * saveItem is the write path: under the per-user lock it merges the item into its list and queues
 * a sync operation in the same editor. It applies both at once, then asks the application to
 * refresh through its download controller. Lock objects live in a static map keyed by user id, so
 * every store built for one user shares one lock. isFavorite and findInHistory read the stored
 * lists without taking that lock.
 */
package cn.obdador.player;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonStore {
    /**
     * Maps each user id to its lock object; entries are created on first use and this class never
     * removes them.
     */
    public static final ConcurrentHashMap<String, Object> instances = new ConcurrentHashMap<>();

    public final Context context;
    public final SharedPreferences prefs;
    public final String userId;
    public final Object lock;
    /**
     * Last sync order handed out by this instance; nextSyncOrder compares it with the stored value
     * so orders keep rising even before an editor has been applied.
     */
    public long lastSyncOrder;

    public JsonStore(MainActivity activity, ApiClient client) {
        // Derives the user id from the client's profile, so this store opens the same prefs file
        // and shares the lock with any other store built for that id.
        this(activity, resolveUserId(client));
    }

    public static String itemKey(JSONObject item) {
        String workKey = PlayerAppUtils.computeWorkKey(item);
        // Prefers the computed work key; only when it is empty does the item fall back to its own
        // key or the category:source:title form.
        return workKey.isEmpty() ? fallbackItemKey(item) : workKey;
    }

    public static String fallbackItemKey(JSONObject item) {
        if (item == null) {
            return "";
        }
        // An explicit "key" field wins; otherwise category "tv", source "s1" and title "A" give
        // "tv:s1:A". Missing fields become empty strings, so an item with none of them yields
        // "::".
        return item.optString("key", item.optString("category") + ":" + item.optString("source") + ":" + item.optString("title"));
    }

    public static String resolveUserId(ApiClient client) {
        JSONObject profile = client.profile;
        if (profile == null) {
            return "guest";
        }
        // Tries "id", then "public_id", then "guest"; a present but empty "id" is returned as is,
        // and enqueueSync treats both "guest" and an empty id as signed out.
        return profile.optString("id", profile.optString("public_id", "guest"));
    }

    /**
     * Gives 3 for null and 0 when marked deleted, checked before the revision; otherwise 1 when
     * baseRevision is above zero, else 2. For example {deleted:true, baseRevision:4} gives 0 and
     * {baseRevision:4} gives 1.
     */
    public static int syncStateOf(JSONObject item) {
        if (item == null) {
            return 3;
        }
        if (item.optBoolean("deleted")) {
            return 0;
        }
        return item.optLong("baseRevision") > 0 ? 1 : 2;
    }

    /**
     * Copies every object entry whose work key differs from skip; non-object entries are dropped,
     * and skip must not be null.
     */
    public static JSONArray withoutKey(JSONArray source, String skip) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject o = source.optJSONObject(i);
            if (o != null && !skip.equals(PlayerAppUtils.computeWorkKey(o))) {
                result.put(o);
            }
        }
        return result;
    }

    // Puts the item first unless it is being removed, drops older copies and caps the list at 600 entries.
    public static JSONArray mergeItemInto(JSONArray current, JSONObject item, boolean top) {
        JSONArray next = new JSONArray();
        String key = itemKey(item);
        if (!top) {
            next.put(item);
        }
        // The cap is tested before each copy, so the result never exceeds 600: with 700 unrelated
        // entries and a new item, the item plus the first 599 old entries are kept. Every stored
        // copy with the same key is skipped, not only the first.
        for (int i = 0; i < current.length() && next.length() < 600; i++) {
            JSONObject old = current.optJSONObject(i);
            if (old != null && !itemKey(old).equals(key)) {
                next.put(old);
            }
        }
        return next;
    }

    public static void putEpisodePosition(SharedPreferences.Editor editor, JSONObject item) {
        // Reads "kind" rather than the list name, so only history entries that are not deleted and
        // carry a valid episode key are recorded.
        String category = item.optString("kind");
        if (!category.equals("history") || item.optBoolean("deleted")) {
            return;
        }
        String key = item.optString("episodeKey");
        if (!PlayerAppUtils.isEpisodeKey(key)) {
            return;
        }
        // A completed episode stores 0, otherwise its positionMs (0 when absent), under
        // "episode-position:" plus the key; the write lands only when the caller applies the
        // editor.
        editor.putLong("episode-position:" + key, item.optBoolean("completed") ? 0L : item.optLong("positionMs"));
    }

    public final boolean isFavorite(JSONObject item) {
        // Compares itemKey values, so favorites match by work key or by the fallback key; the list
        // is parsed from prefs on every call.
        String isFavKey = itemKey(item);
        JSONArray favorites = readArrayPref("favorites");
        for (int i = 0; i < favorites.length(); i++) {
            if (itemKey(favorites.optJSONObject(i)).equals(isFavKey)) {
                return true;
            }
        }
        return false;
    }

    public final JSONObject findInHistory(JSONObject item) {
        // Matches by work key only, so an item without one returns null. The first match is
        // returned, which is the latest entry for lists written by mergeItemInto because it puts
        // new items first.
        String isFavKey = PlayerAppUtils.computeWorkKey(item);
        if (isFavKey.isEmpty()) {
            return null;
        }
        JSONArray history = readArrayPref("history");
        for (int i = 0; i < history.length(); i++) {
            JSONObject candidate = history.optJSONObject(i);
            if (isFavKey.equals(PlayerAppUtils.computeWorkKey(candidate))) {
                return candidate;
            }
        }
        return null;
    }

    public JsonStore(Context context, String userId) {
        // Keeps the application context rather than the caller's; notifyChanged relies on this
        // being the application object.
        this.context = context.getApplicationContext();
        this.userId = userId;
        // Each user id gets its own prefs file, e.g. "library-guest" when signed out.
        this.prefs = context.getSharedPreferences("library-" + userId, Context.MODE_PRIVATE);
        this.lock = instances.computeIfAbsent(userId, ignored -> new Object());
    }

    public final JSONObject readJsonPref(String key) {
        try {
            String raw = prefs.getString(key, null);
            // Missing keys and unparsable text both give null, so callers cannot tell them apart.
            return raw == null ? null : new JSONObject(raw);
        } catch (Exception ignored) {
            return null;
        }
    }

    public final JSONArray readArrayPref(String key) {
        try {
            // A missing key reads as "[]" and bad JSON also yields an empty array, so callers
            // always get a non-null array.
            return new JSONArray(prefs.getString(key, "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    public final long nextSyncOrder(SharedPreferences.Editor editor) {
        // Takes the larger of the in-memory and stored values so numbers keep rising when another
        // instance moved the stored value ahead, or when this instance's last write is not yet
        // applied: with lastSyncOrder 5 and stored 7 the result is 8.
        long baseline = Math.max(lastSyncOrder, prefs.getLong("sync-order", 0));
        lastSyncOrder = baseline + 1;
        // The new value is persisted only when the caller applies this editor.
        editor.putLong("sync-order", lastSyncOrder);
        return lastSyncOrder;
    }

    public final HashSet<String> pendingKeys() {
        HashSet<String> keys = new HashSet<>();
        // Collects entity names from both queued and held entries by stripping the 11-character
        // "sync-queue:" or 10-character "sync-held:" prefix; a name present under both is counted
        // once.
        for (String name : prefs.getAll().keySet()) {
            if (name.startsWith("sync-queue:")) {
                keys.add(name.substring(11));
            } else if (name.startsWith("sync-held:")) {
                keys.add(name.substring(10));
            }
        }
        return keys;
    }

    // Only signed-in users queue changes for the server.
    public final void enqueueSync(SharedPreferences.Editor editor, String category, JSONObject item, boolean removed) {
        if (userId.equals("guest") || userId.isEmpty()) {
            return;
        }
        // Only the favorites and history lists sync; any other category maps to an empty type and
        // is skipped.
        String entityType = "favorites".equals(category) ? "favorite" : "history".equals(category) ? "history" : "";
        String entityKey = PlayerAppUtils.computeWorkKey(item);
        if (entityType.isEmpty() || entityKey.isEmpty()) {
            return;
        }
        String name = PlayerAppUtils.joinKey(entityType, entityKey);
        String queueKey = "sync-queue:" + name;
        SharedPreferences p = prefs;
        boolean exists = p.contains(queueKey) || p.contains("sync-held:" + name);
        // Entities already queued or held may always be updated; a new one is refused once 600
        // distinct names are pending, and only the overflow flag is written.
        if (!exists && pendingKeys().size() >= 600) {
            editor.putBoolean("sync-overflow", true);
            return;
        }
        JSONObject serverBase = readJsonPref("sync-record:" + name);
        JSONObject metadata = readJsonPref(queueKey);
        // The operation is based on the last server revision recorded for this entity, or 0 if
        // none is stored.
        long base = serverBase == null ? 0 : serverBase.optLong("revision");
        JSONObject op = PlayerAppUtils.createSyncOperation(entityType, item, removed, false, base);
        if (op == null) {
            return;
        }
        if (metadata == null) {
            metadata = new JSONObject();
        }
        // A JSONException skips writing the queue entry; changes already put into the editor
        // during this call stay there.
        try {
            // Queuing again releases a held entry. prefs still shows the held key until the editor
            // is applied, so the count skips this name explicitly before resetting sync-has-held.
            if (p.contains("sync-held:" + name)) {
                editor.remove("sync-held:" + name);
                int holdKeys = 0;
                for (String pendingName : p.getAll().keySet()) {
                    if (pendingName.startsWith("sync-held:") && !pendingName.equals("sync-held:" + name)) {
                        holdKeys++;
                    }
                }
                editor.putBoolean("sync-has-held", holdKeys > 0);
            }
            // A rejected entry is reopened by clearing its sent and rejected flags, so the new
            // operation replaces it as unsent.
            if (metadata.optBoolean("rejected")) {
                metadata.remove("sent");
                metadata.remove("rejected");
            }
            // Only the newest operation is kept under "next", so several edits before a send
            // collapse into the last one.
            metadata.put("next", op);
            // An entry keeps the order number it got when first queued, so later edits keep its
            // original place in the ordering.
            if (!metadata.has("order")) {
                metadata.put("order", nextSyncOrder(editor));
            }
            editor.putString(queueKey, metadata.toString());
        } catch (JSONException ignored) {
        }
    }

    /**
     * Counts only queued entries, read under the lock; held entries alone report no pending sync.
     */
    public final boolean hasPendingSync() {
        synchronized (lock) {
            Map<String, ?> all = prefs.getAll();
            for (String key : all.keySet()) {
                if (key.startsWith("sync-queue:")) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void saveItem(String category, JSONObject raw, boolean toTop) {
        if (raw == null) {
            return;
        }
        synchronized (lock) {
            // Works on a copy so later changes to the caller's object cannot alter what is stored;
            // a failed copy stores nothing.
            JSONObject item = PlayerAppUtils.copyJson(raw);
            if (item == null) {
                return;
            }
            JSONArray current = readArrayPref(category);
            JSONArray next = mergeItemInto(current, item, toTop);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(category, next.toString());
            // toTop is also the removal flag: mergeItemInto leaves the item out when it is true,
            // and enqueueSync receives it as removed.
            enqueueSync(editor, category, item, toTop);
            // The list and the queue entry are written by one apply, so they land together.
            editor.apply();
        }
        // Runs after the lock is released.
        notifyChanged(true);
    }

    public final void notifyChanged(boolean syncQueueChanged) {
        // Only the application object can trigger a refresh; the task is posted to the
        // controller's main handler, and nothing happens while the controller is null.
        if (context instanceof DuskApp) {
            MediaLibrarySync controller = ((DuskApp) context).downloadController;
            if (controller != null) {
                controller.mainHandler.post(new CacheRefreshTask(controller, userId, syncQueueChanged));
            }
        }
    }
}
