package cn.obdador.player;

import java.io.IOException;
import java.util.HashSet;

import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Receives one HTTP exchange on OkHttp's thread and delivers it on the main thread as
 * (json, error, status): a network failure gives (null, "连接失败…", 0); an HTTP error status gives
 * the server's message and still hands on the parsed JSON body. A closed task delivers nothing.
 */
public final class RequestHost implements Callback, Runnable {
    public final ApiClient client;
    public final ActiveTaskHandle task;
    public final ApiCallback callback;
    public final JSONObject owner;
    public JSONObject json;
    public String error;
    public int status;
    public boolean failed;

    public RequestHost(ApiClient client, ActiveTaskHandle task, ApiCallback callback, JSONObject owner) {
        this.client = client;
        this.task = task;
        this.callback = callback;
        this.owner = owner;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        failed = true;
        release();
        client.handler.post(this);
    }

    @Override
    public final void onResponse(Call call, Response response) {
        String text = "";
        try (Response closing = response) {
            text = response.body() == null ? "" : response.body().string();
        } catch (IOException e) {
            onFailure(call, e);
            return;
        }
        try {
            json = text.isEmpty() ? null : new JSONObject(text);
        } catch (Exception ignored) {
            json = null;
        }
        status = response.code();
        if (!response.isSuccessful()) {
            String message = json == null ? "" : json.optString("message", "");
            error = message.isEmpty() ? "请求失败（" + status + "），请稍后重试" : message;
        }
        release();
        client.handler.post(this);
    }

    @Override
    public final void run() {
        // Runs on the main thread; a task closed in the meantime delivers nothing.
        if ((task != null && task.closed) || callback == null) return;
        if (failed) new TaskRunnable(callback, 0).run();
        else callback.onResponse(json, error, status);
    }

    public final void release() {
        if (task == null) return;
        synchronized (task) {
            task.released = true;
        }
        if (task.owner != null) {
            synchronized (task.owner) {
                ((HashSet) task.owner.i).remove(task);
            }
        }
    }
}
