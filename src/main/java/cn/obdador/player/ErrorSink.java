package cn.obdador.player;

import org.json.JSONObject;

/**
 * Result of a queued write (kind 1): frees the client's write queue for the next write, then hands
 * the result on to the caller's callback.
 */
public final class ErrorSink implements ApiCallback {
    public final int kind;
    public final ApiClient client;
    public final ApiCallback callback;

    public ErrorSink(ApiClient client, ApiCallback callback, int kind) {
        this.kind = kind;
        this.client = client;
        this.callback = callback;
    }

    @Override
    public final void onResponse(JSONObject json, String error, int errorCode) {
        client.busy = false;
        client.drainQueue();
        if (callback != null) callback.onResponse(json, error, errorCode);
    }
}
