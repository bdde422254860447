/*
 * ApiCallback whose kind selects one of two handlers. Kind 0 confirms that AccountActivity marked
 * a message read, and any other kind applies the server's answer to a MediaLibrarySync batch of
 * queued operations. The generic fields are reused per kind: owner is the activity or the sync
 * object, position and key are the invocation number and token checked by isCurrentRequest, and
 * store and payload hold either the message and its meta TextView or the JsonStore and the sent
 * operations. A reply to a superseded request is dropped before anything changes.
 */
package cn.obdador.player;

import android.content.SharedPreferences;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SyncCallback implements ApiCallback {
  public final int kind;
  public final Object owner;
  public final int position;
  public final String key;
  public final Object store;
  public final Object payload;

  public SyncCallback(
      Object owner,
      int position,
      String key,
      Object store,
      Object payload,
      int kind) {
    this.kind = kind;
    this.owner = owner;
    this.position = position;
    this.key = key;
    this.store = store;
    this.payload = payload;
  }

  @Override
  public final void onResponse(JSONObject response, String error, int status) {
    switch (kind) {
      case 0:
        {
          AccountActivity activity =
              (AccountActivity) owner;
          int invocation = position;
          String token = key;
          JSONObject message = (JSONObject) store;
          TextView metaView = (TextView) payload;
          if (!activity.isCurrentRequest(token, invocation)) return;
          if (error != null) {
            // On failure the message stays shown, and a status line only reports that read state
            // was not synced.
            activity.showStatus("消息已展示，已读状态暂未同步：" + error, true);
            return;
          }
          try {
            // Marks the local message JSON read; the meta line then shows the publish time, or the
            // creation time when that is absent, plus the read marker.
            message.put("is_read", true);
          } catch (JSONException ignored) {
          }
          metaView.setText(
              AccountActivity.formatTime(
                      message.optLong("published_at", message.optLong("created_at")))
                  + " · 已读");
          break;
        }
      default:
        {
          MediaLibrarySync sync =
              (MediaLibrarySync) owner;
          int invocation = position;
          String token = key;
          JsonStore store =
              (JsonStore) this.store;
          JSONArray operations = (JSONArray) payload;
          if (!sync.isCurrentRequest(token, invocation)) return;
          // The request is no longer outstanding from here on, whatever the outcome.
          sync.requestPending = false;
          if (error != null) {
            // A reset request clears the in-flight flag and last fetch time and starts
            // fetchLibrary(true), skipping handleSyncError.
            if (status == 409
                && response != null
                && response.optString("error").equals("library_reset_required")) {
              sync.syncInFlight = false;
              sync.lastFetchTime = 0L;
              sync.fetchLibrary(true);
              return;
            }
            // library_full first releases this batch's queue entries and then, unlike the reset
            // case, still goes through handleSyncError.
            if (status == 409
                && response != null
                && response.optString("error").equals("library_full")) {
              // Release or reject the operations of this batch that are still marked as sent.
              synchronized (store.lock) {
                SharedPreferences.Editor edit = store.prefs.edit();
                for (int i = 0; i < operations.length(); i++) {
                  JSONObject op = operations.optJSONObject(i);
                  if (op == null) continue;
                  String k =
                      "sync-queue:" + PlayerAppUtils.joinKey(op.optString("kind"), op.optString("workKey"));
                  JSONObject local = store.readJsonPref(k);
                  JSONObject sent = local == null ? null : local.optJSONObject("sent");
                  // An entry whose sent opId differs was replaced locally after sending and is
                  // left alone.
                  if (sent == null || !sent.optString("opId").equals(op.optString("opId")))
                    continue;
                  try {
                    // An entry with a newer pending change loses its sent and rejected marks,
                    // keeping only next; an entry with nothing newer is marked rejected.
                    if (local.has("next")) {
                      local.remove("sent");
                      local.remove("rejected");
                    } else {
                      local.put("rejected", true);
                    }
                    edit.putString(k, local.toString());
                  } catch (JSONException ignored) {
                  }
                }
                edit.apply();
              }
            }
            sync.handleSyncError(response, status);
            return;
          }
          JSONArray results = response == null ? null : response.optJSONArray("results");
          // The batch is accepted only if the response passes isValidSyncResponse for this token,
          // carries the stored sync-epoch and has one result per operation; three operations with
          // two results go to handleSyncError(null, 502).
          if (!MediaLibrarySync.isValidSyncResponse(response, token)
              || !store.prefs.getString("sync-epoch", "").equals(response.optString("epoch"))
              || results == null
              || results.length() != operations.length()) {
            sync.handleSyncError(null, 502);
            return;
          }
          // requests maps each opId to its sent operation; resultMap catches a repeated opId
          // because put returns the previous value.
          HashMap requests = new HashMap();
          HashMap resultMap = new HashMap();
          for (int i = 0; i < operations.length(); i++) {
            JSONObject op = operations.optJSONObject(i);
            if (op == null) {
              sync.handleSyncError(null, 502);
              return;
            }
            requests.put(op.optString("opId"), op);
          }
          for (int i = 0; i < results.length(); i++) {
            JSONObject result = results.optJSONObject(i);
            // Each result must name a sent opId exactly once, and its status must be exactly
            // applied, duplicate or conflict.
            if (result == null
                || !requests.containsKey(result.optString("opId"))
                || resultMap.put(result.optString("opId"), result) != null
                || !result.optString("status").matches("applied|duplicate|conflict")) {
              sync.handleSyncError(null, 502);
              return;
            }
            JSONObject item = result.optJSONObject("record");
            JSONObject sanitized = PlayerAppUtils.sanitizeSyncItem(item);
            JSONObject request = (JSONObject) requests.get(result.optString("opId"));
            // A returned record must sanitize to its operation's kind and workKey, and an applied
            // result must carry a record; any breach rejects the whole batch before anything is
            // written.
            if ((item != null
                    && (sanitized == null
                        || !sanitized.optString("kind").equals(request.optString("kind"))
                        || !sanitized.optString("workKey").equals(request.optString("workKey"))))
                || (item == null && result.optString("status").equals("applied"))) {
              sync.handleSyncError(null, 502);
              return;
            }
          }
          synchronized (store.lock) {
            // With more than 600 pending keys, the batch is treated as a bad response and nothing
            // is written.
            if (store.pendingKeys().size() > 600) {
              sync.handleSyncError(null, 502);
              return;
            }
            SharedPreferences.Editor edit = store.prefs.edit();
            // Both library lists are read once, edited in memory through the loop and written back
            // together afterwards.
            HashMap caches = new HashMap();
            caches.put("favorites", store.readArrayPref("favorites"));
            caches.put("history", store.readArrayPref("history"));
            for (int i = 0; i < operations.length(); i++) {
              JSONObject op = operations.optJSONObject(i);
              String key =
                  PlayerAppUtils.joinKey(op.optString("kind"), op.optString("workKey"));
              String cacheKey = "favorite".equals(op.optString("kind")) ? "favorites" : "history";
              JSONObject local = store.readJsonPref("sync-queue:" + key);
              JSONObject sent = local == null ? null : local.optJSONObject("sent");
              // An operation whose queue entry changed since sending is skipped, and its result is
              // not stored.
              if (sent == null || !sent.optString("opId").equals(op.optString("opId"))) continue;
              JSONObject result = (JSONObject) resultMap.get(op.optString("opId"));
              JSONObject item = result.optJSONObject("record");
              JSONObject next = local.optJSONObject("next");
              // Matches only when appliedRevision is present and not null and equals the record's
              // revision; the defaults -1 and -2 differ, so a missing value on either side never
              // matches.
              boolean recordMatches =
                  !result.isNull("appliedRevision")
                      && result.has("appliedRevision")
                      && item != null
                      && item.optLong("revision", -1) == result.optLong("appliedRevision", -2);
              // Every matching operation replaces the stored server record, or removes it when
              // none came back, whether the entry is kept or not.
              if (item == null) edit.remove("sync-record:" + key);
              else edit.putString("sync-record:" + key, item.toString());
              // A newer change survives only after a non-conflict result at the returned revision;
              // appliedRevision 7 with record revision 7 sets next's baseRevision to 7 and keeps
              // it with its order, dropping sent.
              boolean keep =
                  next != null && !result.optString("status").equals("conflict") && recordMatches;
              if (keep) {
                try {
                  next.put("baseRevision", item.optLong("revision"));
                  edit.putString(
                      "sync-queue:" + key,
                      new JSONObject()
                          .put("next", next)
                          .put("order", local.optLong("order"))
                          .toString());
                } catch (JSONException ignored) {
                }
              } else {
                edit.remove("sync-queue:" + key);
                if (next != null
                    || (!op.optBoolean("importOnly")
                        && (result.optString("status").equals("conflict")
                            || (result.optString("status").equals("duplicate")
                                && !recordMatches)))) {
                  // Hold operations that still had a pending change or that the server did not
                  // converge on; import-only operations are not held for conflicts or duplicates.
                  edit.putString("sync-held:" + key, local.toString()).putBoolean("sync-has-held", true);
                }
                JSONArray array = (JSONArray) caches.get(cacheKey);
                // The item is removed by workKey and re-added from the record unless the record is
                // missing or deleted, and its episode position is saved too.
                array = JsonStore.withoutKey(array, op.optString("workKey"));
                if (item != null && !item.optBoolean("deleted")) {
                  JSONObject merged = PlayerAppUtils.toLibraryItem(item);
                  if (merged != null) array = JsonStore.mergeItemInto(array, merged, false);
                  JsonStore.putEpisodePosition(edit, item);
                }
                caches.put(cacheKey, array);
              }
            }
            for (Map.Entry cache : (Set<Map.Entry>) caches.entrySet()) {
              edit.putString((String) cache.getKey(), ((JSONArray) cache.getValue()).toString());
            }
            edit.apply();
          }
          // After a clean batch the retry counter resets; a requested resync takes priority, and
          // otherwise the next batch goes out under the same invocation and token.
          sync.retryCount = 0;
          sync.notifyListeners(true);
          if (sync.syncEnabled && sync.resyncRequested) {
            sync.syncInFlight = false;
            sync.fetchLibrary(true);
          } else if (sync.syncEnabled) {
            sync.sendQueuedOperations(store, position, key);
          } else {
            // With sync turned off, the in-flight flag is cleared and listeners are notified again
            // with false.
            sync.syncInFlight = false;
            sync.notifyListeners(false);
          }
          break;
        }
    }
  }
}
