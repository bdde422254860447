/*
 * Runs an API request in two steps chosen by kind. Kind 0 puts a kind 1 copy of itself on the
 * client's queue and drains it. Kind 1 checks the account token, then requests the CSRF endpoint,
 * and its JsonPostRequest callback carries this task's path, query, body and token.
 */
package cn.obdador.player;

import org.json.JSONObject;

public final class RequestTask implements Runnable {
    public final int kindRequestTask;
    public final ApiClient owner;
    public final String path;
    public final String query;
    public final JSONObject body;
    public final String token;
    public final ApiCallback callback;

    public RequestTask(
            ApiClient client, String path, String query, JSONObject body, String token, ApiCallback callback, int kind) {
        this.kindRequestTask = kind;
        this.owner = client;
        this.path = path;
        this.query = query;
        this.body = body;
        this.token = token;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kindRequestTask) {
            case 0: {
                ApiClient client = (ApiClient) owner;
                client.queue.add(new RequestTask(client, path, query, body, token,
                        callback, 1));
                client.drainQueue();
                return;
            }
            default: {
                ApiClient client = (ApiClient) owner;
                ErrorSink errors = new ErrorSink(client, callback, 1);
                String userToken = token;
                // Stops here when checkAccount rejects the token; errors wraps the caller's
                // callback for the failure paths.
                if (!client.checkAccount(userToken, errors)) return;
                // JsonPostRequest is passed as the GET's callback, so whatever it does with the
                // path, query and body runs once the CSRF response arrives.
                client.get("/api/auth/csrf", null,
                        new JsonPostRequest(client, userToken,
                                errors, query, path, body));
            }
        }
    }
}
