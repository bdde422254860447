/*
 * Sends an authenticated request in two steps through the ApiClient that owns the task. Step 0
 * queues a copy of itself as step 1 on the owner's pending queue and drains that queue, so the
 * real work runs in queue order. Any other step wraps the callback, asks checkAccount about the
 * token, and only when it returns true requests the CSRF endpoint. The ApiRequestCallback for that
 * request carries the path, base URL and options for the follow-up call.
 */
package app.download;

import org.json.JSONObject;

public final class AuthRetryTask implements Runnable {
    public final int step;
    public final ApiClient owner;
    public final String baseUrl;
    public final String path;
    public final JSONObject options;
    public final String token;
    public final ResponseCallback callback;

    public AuthRetryTask(ApiClient apiClient, String baseUrl, String path, JSONObject options, String token, ResponseCallback callback, int step) {
        this.step = step;
        this.owner = apiClient;
        this.baseUrl = baseUrl;
        this.path = path;
        this.options = options;
        this.token = token;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.step) {
            case 0:
                ApiClient owner = this.owner;
                owner.pendingQueue.add(new AuthRetryTask(owner, baseUrl, path, options, token, callback, 1));
                owner.drainQueue();
                return;
            default:
                l0.b_2 wrapped = new l0.b_2(this.owner, this.callback);
                ApiClient owner2 = this.owner;
                String currentToken = this.token;
                if (owner2.checkAccount(currentToken, wrapped)) {
                    owner2.get("/api/auth/csrf", new ApiRequestCallback(owner2, currentToken, wrapped, this.path, this.baseUrl, this.options));
                    return;
                }
                return;
        }
    }
}
