/*
 * Resolves sync operations that were held back, as the click handler of a merge-or-discard dialog.
 * The first button queues each held operation again and folds it into the local favorites or
 * history list; any other button drops the held operations. All preference reads and the single
 * editor run under the store lock, and the editor is applied once at the end. Listeners are then
 * notified, the visible section is reloaded and sync is started.
 */
package cn.obdador.player;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SyncHeldMergeListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String accountKey;
    public final JsonStore syncStore;

    public SyncHeldMergeListener(MainActivity activity, String accountKey, JsonStore syncStore) {
        this.activity = activity;
        this.accountKey = accountKey;
        this.syncStore = syncStore;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        // A click that arrives after the signed-in account has changed does nothing.
        if (!accountKey.equals(JsonStore.resolveUserId((activity).session))) return;
        MainActivity context = activity;
        boolean merge = which == 0;
        JsonStore store = syncStore;
        synchronized (store.lock) {
            SharedPreferences.Editor edit = store.prefs.edit();
            // Count the operations already in the queue.
            int existing;
            synchronized (store.lock) {
                existing = 0;
                // getAll returns only committed entries, and queue entries added through the
                // editor below are not seen here, which is why existing is incremented by hand.
                for (String stored : store.prefs.getAll().keySet()) {
                    if (stored.startsWith("sync-queue:")) existing++;
                }
            }
            boolean remaining = false;
            String listKey;
            // Both library lists are loaded once and written back after the loop.
            HashMap<String, JSONArray> libraries = new HashMap<>();
            libraries.put("favorites", store.readArrayPref("favorites"));
            libraries.put("history", store.readArrayPref("history"));
            for (String key : store.prefs.getAll().keySet()) {
                if (!key.startsWith("sync-held:")) continue;
                String workKey = key.substring("sync-held:".length());
                JSONObject held = store.readJsonPref(key);
                // Prefers the operation still waiting to be sent over the one already sent.
                JSONObject op = held == null ? null : held.optJSONObject(held.has("next") ? "next" : "sent");
                // An entry is merged only when merging was chosen, it holds an operation, and no
                // operation is already queued for that work key; every other held entry is simply
                // removed.
                boolean canMergeRecord = merge && op != null && !store.prefs.contains("sync-queue:" + workKey);
                if (!canMergeRecord) { edit.remove(key); continue; }
                // Caps the queue at 600 operations: with existing at 599 and two mergeable
                // entries, the first is queued and the second stays held, leaving the held flag
                // set.
                if (existing >= 600) { remaining = true; continue; }
                // Works on a copy so the stored held object is not altered.
                op = PlayerAppUtils.copyJson(op);
                JSONObject record = store.readJsonPref("sync-record:" + workKey);
                // Queue a copy of the held operation against the record's current revision.
                try { op.put("opId", UUID.randomUUID().toString()).put("baseRevision", record == null ? 0 : record.optLong("revision"));
                    op.remove("importOnly");
                    edit.putString("sync-queue:" + workKey,
                            new JSONObject().put("next", op).put("order", store.nextSyncOrder(edit)).toString()).remove(key);
                    existing++;
                    listKey = "favorite".equals(op.optString("kind")) ? "favorites" : "history";
                    // Any earlier entry for this work key is dropped first, so the list holds one
                    // item per key; a deleted operation leaves it removed.
                    JSONArray values = JsonStore.withoutKey(libraries.get(listKey), op.optString("workKey"));
                    if (!op.optBoolean("deleted")) {
                        JSONObject item = PlayerAppUtils.toLibraryItem(op);
                        if (item != null) values = JsonStore.mergeItemInto(values, item, false);
                        JsonStore.putEpisodePosition(edit, op);
                    }
                    libraries.put(listKey, values);
                } catch (JSONException failure) {
                    remaining = true;
                }
            }
            // Write the library lists back together with the queue changes.
            for (Map.Entry<String, JSONArray> libraryEntry : libraries.entrySet()) edit.putString(libraryEntry.getKey(), libraryEntry.getValue().toString());
            // The flag records whether any held entries were left behind by the cap or by a JSON
            // failure.
            edit.putBoolean("sync-has-held", remaining).apply();
        }
        store.notifyChanged(true);
        // Only the favorites, history and profile sections show data changed here, so only those
        // are refreshed.
        if (context.section.equals("收藏") || context.section.equals("历史")) context.loadSectionItems();
        else if (context.section.equals("我的")) context.refreshProfileView(true);
        context.getSyncController().startSyncIfNeeded();
    }
}
