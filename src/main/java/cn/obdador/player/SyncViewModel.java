/*
 * ViewModel that keeps sync progress across Activity recreation. startSync resets the state and
 * enqueues the request. onCleared marks the model cleared and drops the callback and last result
 * so they are not held after the owner goes.
 */
package cn.obdador.player;

import androidx.lifecycle.ViewModel;
import org.json.JSONObject;

/** Holds the state of a sync operation across Activity recreation. */
public final class SyncViewModel extends ViewModel {
    public String accountKey = "";
    public String deviceId = "";
    public AccountActionRunnable onSynced;
    public JSONObject lastResult;
    public boolean syncing, pendingRetry, cleared;
    public long baseRevision;
    public String pendingId;
    public int pendingCount;

    @Override public final void onCleared() { cleared = true; onSynced = null; lastResult = null; }

    public final void startSync(ApiClient api, String key, String device, String csrf, String body, JSONObject payload) {
        // While syncing is set, further calls return at once.
        if (syncing) return;
        accountKey = key;
        deviceId = device;
        baseRevision = payload.optLong("baseRevision", 0);
        syncing = true;
        pendingRetry = false;
        pendingId = null;
        lastResult = null;
        // The listener is told before the request is enqueued, so it can reflect the new syncing
        // state right away.
        AccountActionRunnable callback = onSynced;
        if (callback != null) callback.run();
        api.enqueue(csrf, body, payload, new SyncStartCallback(this, api, key, 3));
    }
}
