package support;

import cn.obdador.player.ApiCallback;
import cn.obdador.player.ApiClient;

import org.json.JSONObject;

/**
 * Answer of POST /api/auth/logout (kind 1): once the server has ended the session (or no longer
 * knows it), the account that asked is signed out here too, profile and cookies, before the
 * screen's callback runs.
 */
public final class RequestCallback implements ApiCallback {
    public final ApiClient api;
    public final String token;
    public final ApiCallback callback;
    public final int kind;

    public RequestCallback(ApiClient api, String token, ApiCallback callback, int kind) {
        this.api = api;
        this.token = token;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final void onResponse(JSONObject response, String error, int code) {
        if ((error == null || code == 401) && token.equals(ApiClient.accountKey(api.profile))) {
            api.profile = null;
            api.session.clearAll();
        }
        callback.onResponse(response, error, code);
    }
}
