/*
 * Sends the app's JSON requests to one fixed host over a shared HTTP client whose cookie store
 * persists. execute adds a User-Agent header and hands the request, the caller's callback and a
 * snapshot of currentUser to the HTTP call. Writes go through request, which posts an
 * AuthRetryTask to the main thread stamped with the account key of that moment. checkAccount lets
 * a later step stop when currentUser has changed since then.
 */
package app.download;

import android.os.Handler;
import android.os.Looper;

import cn.obdador.player.DuskApp;

import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import analytics.ReportCallback;

public final class ApiClient {
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	public final u3.v_2 httpClient;

	/**
	 * Volatile, so a value set on one thread is seen by others; execute and request each read it
	 * once into a local.
	 */
	public volatile JSONObject currentUser;
	public boolean busy;
	public final ArrayDeque pendingQueue = new ArrayDeque();
	public final PersistentCookieStore appStore;

	public ApiClient(DuskApp app) {
		appStore = new PersistentCookieStore(app);
		u3.u_2 b = new u3.u_2();
		b.j = appStore;
		TimeUnit timeUnit = TimeUnit.SECONDS;
		long l = 15;
		b.b(l);
		l = 45;
		b.c(l);
		l = 65;
		b.a(l, timeUnit);
		b.h = false;
		u3.v_2 httpClient = new u3.v_2(b);
		this.httpClient = httpClient;
	}

	public static String userKey(JSONObject obj) {
		String key = "";
		if (obj == null) {
			return key;
		}
		// Falls back id, then public_id, then email, then empty; a present but empty id still
		// wins, so {"id":"","email":"a"} gives "".
		key = obj.optString("id", obj.optString("public_id", obj.optString("email", key)));
		return key;
	}

	public final boolean checkAccount(String account, ReportCallback cb) {
		String key;
		key = userKey(currentUser);
		// Throws on a null account; on a mismatch the callback gets the fixed message with status
		// 409 and false tells the caller to stop.
		boolean bool = account.equals(key);
		if (!bool) {
			cb.onResponse(null, "账号已变化，请重新操作", 409);
		}
		return bool;
	}

	public final void get(String string, ResponseCallback response) {
		h2.h_2 builder = new h2.h_2();
		String url = "https://videohub.example" + string;
		builder.r(url);
		builder.m("GET", null);
		b4.g_2 request = builder.c();
		execute(request, response);
	}

	public static JSONObject jsonOf(String... array) {
		JSONObject json = new JSONObject();
		try {
			// With an odd count the last name has no value; the index error is swallowed and the
			// pairs added before it are kept.
			for (int i = 0; i < array.length; i += 2) {
				json.put(array[i], array[i + 1]);
			}
		} catch (Exception e) {
		}
		return json;
	}

	public final void request(String method, String path, JSONObject payload, ResponseCallback cb) {
		String account = userKey(currentUser);
		mainHandler.post(new AuthRetryTask(this, method, path, payload, account, cb, 0));
	}

	public final void drainQueue() {
		if (!busy) {
			ArrayDeque queue = pendingQueue;
			if (!queue.isEmpty()) {
				// Set before running, so a drainQueue call made from inside the task starts
				// nothing more.
				busy = true;
				Runnable task = (Runnable) pendingQueue.remove();
				task.run();
			}
		}
	}



	public final void post(String path, JSONObject payload, ResponseCallback callback) {
		request("POST", path, payload, callback);
	}

	public final void execute(b4.g_2 request, ResponseCallback response) {
		// Read once so the callback carries the user the request was sent for, even if the field
		// changes meanwhile.
		final JSONObject currentUser = this.currentUser;
		final u3.v_2 httpClient = this.httpClient;
		h2.h_2 b = request.j();
		b.l("User-Agent", "VideoHub-Android/2.5.2 (Android)");
		b4.g_2 req2 = b.c();

		y3.i_2 httpCall = new y3.i_2(httpClient, req2);
		androidx.lifecycle.c0_2 acb = new androidx.lifecycle.c0_2();
		acb.j = this;
		acb.h = response;
		acb.i = currentUser;
		httpCall.e(acb);
	}

	public static String urlEncode(String value) {
		try {
			String enc = URLEncoder.encode(value, "UTF-8");
			return enc;
		} catch (Exception e) {
			return "";
		}
	}

	public static String extractMediaUrl(String url) {
		String path = url.startsWith("/") ? "https://videohub.example" + url : url;
		String baseHost = "videohub.example";
		String expectedPath = "/mp4player/api/media";
		try {
			u3.q_2 full = new u3.q_2();

			full.c(null, path);
			u3.r_2 built = full.a();

			u3.r_2 httpUrl = built;
			// Accepted only when i is set, d is the fixed host, e is 443, b and c are empty and
			// b() is the media path; otherwise, or on a parse error, the result is null.
			if (httpUrl.i && baseHost.equals(built.d) && httpUrl.e == 443 &&
				httpUrl.b.isEmpty() && httpUrl.c.isEmpty() &&
				built.b().equals(expectedPath)) {
				return built.h;
			}
		} catch (Exception ignored) {
		}
		return null;
	}
}
