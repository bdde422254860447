/*
 * Shared HTTP client for the media service. The constructor restores unexpired cookies from an
 * AES-GCM sealed preference into a PersistentCookieStore, then builds an OkHttpClient that uses
 * that store as its cookie jar, with fixed timeouts and no redirect following. get sends a GET at
 * once and returns an ActiveTaskHandle, while post and enqueue post a RequestTask to the main
 * thread instead. The volatile profile holds the signed-in user's JSON, and requests record its
 * account key when they start so checkAccount and updateProfile can refuse results from a
 * different account.
 */
package cn.obdador.player;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Base64;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

import app.download.PersistentCookieStore;

public final class ApiClient {
  public final okhttp3.OkHttpClient client;
  public final PersistentCookieStore session;
  /** Main screens (MainActivityRef) told when the session check finds another signed-in user. */
  public final HashSet listeners = new HashSet();
  /**
   * drainQueue runs queued Runnables one at a time, and busy marks that one has been started.
   */
  public final ArrayDeque queue = new ArrayDeque();
  public final Handler handler = new Handler(android.os.Looper.getMainLooper());
  public boolean busy;
  /**
   * volatile so that a newly assigned profile is seen by the OkHttp callback threads as well as
   * the main thread.
   */
  public volatile JSONObject profile;

  public ApiClient(DuskApp app) {
    PersistentCookieStore config = new PersistentCookieStore();
    config.cookies = new ArrayList();
    SharedPreferences preferences =
        app.getSharedPreferences("secure-session", android.content.Context.MODE_PRIVATE);
    config.prefs = preferences;
    try {
      // Stored as "iv:ciphertext", both Base64 without line breaks; the plaintext is a JSON array
      // of cookie header strings.
      String stored = preferences.getString("sealed", null);
      if (stored != null) {
        String[] parts = stored.split(":");
        javax.crypto.Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The GCM 128-bit tag makes doFinal throw on altered or wrongly keyed data, which lands in
        // the catch below.
        cipher.init(
            Cipher.DECRYPT_MODE,
            PersistentCookieStore.loadSessionKey(),
            new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        JSONArray cookies =
            new JSONArray(
                new String(
                    cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                    java.nio.charset.StandardCharsets.UTF_8));
        for (int i = 0; i < cookies.length(); i++) {
          // Each string is parsed against the service origin, so a null parse result and an
          // already expired cookie are both dropped.
          okhttp3.HttpUrl url = okhttp3.HttpUrl.get("https://media-service.example");
          okhttp3.Cookie cookie =
              okhttp3.Cookie.parse(
                  url,
                  cookies.getString(i));
          if (cookie != null && cookie.expiresAt() > System.currentTimeMillis()) {
            ((ArrayList) config.cookies).add(cookie);
          }
        }
      }
    } catch (Exception ignored) {
      ((SharedPreferences) config.prefs).edit().remove("sealed").apply();
    }
    // Any exception above, including a stored value with no ":" part, removes the sealed entry.
    session = config;
    okhttp3.OkHttpClient.Builder clientBuilder =
        new okhttp3.OkHttpClient.Builder();
    clientBuilder.cookieJar(session);
    java.util.concurrent.TimeUnit unit = java.util.concurrent.TimeUnit.SECONDS;
    // 15 s to connect, 45 s per read, and a 65 s cap on the whole call.
    clientBuilder.connectTimeout(15L, unit);
    clientBuilder.readTimeout(45L, unit);
    clientBuilder.callTimeout(65L, unit);
    // Redirects are not followed, so a 3xx response reaches the callback unchanged.
    clientBuilder.followRedirects(false);
    client = clientBuilder.build();
  }

  public final ActiveTaskHandle get(
      String path,
      Owner owner,
      ApiCallback callback) {
    ActiveTaskHandle task = new ActiveTaskHandle(owner);
    okhttp3.Request.Builder request =
        new okhttp3.Request.Builder();
    request.url("https://media-service.example" + path);
    request.method("GET", null);
    execute(request.build(), callback, task);
    return task;
  }

  public final void post(String path, JSONObject body, ApiCallback callback) {
    enqueue("POST", path, body, callback);
  }

  /**
   * Posts a RequestTask to the main-thread handler; with no profile the captured owner is "".
   */
  public final void enqueue(String method, String path, JSONObject body, ApiCallback callback) {
    // Capture the account at enqueue time.
    String owner = accountKey(profile);
    handler.post(
        new RequestTask(
            this,
            method,
            path,
            body,
            owner,
            callback,
            0));
  }

  /**
   * Starts at most one queued Runnable per call; busy is set before run, so a re-entrant call from
   * inside run returns at once.
   */
  public final void drainQueue() {
    if (busy || queue.isEmpty()) return;
    busy = true;
    ((Runnable) queue.remove()).run();
  }

  /**
   * On a mismatch the sink gets a null body, status 409 and an account-changed message, and false
   * is returned.
   */
  public final boolean checkAccount(String owner, ErrorSink sink) {
    if (owner.equals(accountKey(profile))) return true;
    sink.onResponse(null, "账号已变化，请重新操作", 409);
    return false;
  }

  public final void execute(okhttp3.Request request, ApiCallback callback, ActiveTaskHandle task) {
    // Snapshot the profile under which this request started.
    JSONObject owner = profile;
    okhttp3.OkHttpClient httpClient = client;
    okhttp3.Request.Builder requestBuilder = request.newBuilder();
    requestBuilder.header("User-Agent", "ObdaDor-Android/2.5.9 (Android)");
    okhttp3.Request projection = requestBuilder.build();
    okhttp3.Call httpTask = httpClient.newCall(projection);
    // Under the handle's lock, the call is stored and is cancelled before enqueueing if the handle
    // was already closed.
    if (task != null) {
      synchronized (task) {
        task.delegate = httpTask;
        if (task.closed) httpTask.cancel();
      }
    }
    // RequestHost receives the profile snapshot taken above, not the profile as it is when the
    // response arrives.
    httpTask.enqueue(
        new RequestHost(this, task, callback, owner));
  }

  /**
   * Takes alternating keys and values; an odd count makes values[i + 1] throw, which is swallowed,
   * so jsonOf("a", "1", "b") yields {"a":"1"}.
   */
  public static JSONObject jsonOf(String... values) {
    JSONObject result = new JSONObject();
    try {
      for (int i = 0; i < values.length; i += 2) {
        result.put(values[i], values[i + 1]);
      }
    } catch (Exception ignored) {
    }
    return result;
  }

  /**
   * An empty owner is refused, and since accountKey(null) is "", a match also proves profile is
   * non-null; missing revisions count as 0, so with profile at 5 a candidate at 5 is accepted and
   * one at 4 refused.
   */
  public final boolean updateProfile(JSONObject candidate, String owner) {
    // Same account + non-decreasing revision prevents old requests from overwriting newer state.
    if (!owner.isEmpty()
        && owner.equals(accountKey(profile))
        && owner.equals(accountKey(candidate))
        && candidate.optLong("profile_revision", 0)
            >= profile.optLong("profile_revision", 0)) {
      profile = candidate;
      return true;
    }
    return false;
  }

  public static String accountKey(JSONObject object) {
    // Uses id, else public_id, else email, else "".
    return object == null ? "" : object.optString("id", object.optString("public_id", object.optString("email", "")));
  }

  /**
   * Accepts only the one media endpoint, query allowed: "/mp4player/api/media?id=7" becomes the
   * full https URL, while another path, host, port, scheme, user info or an unparsable string
   * gives null.
   */
  public static String resolveMediaUrl(String value) {
    String absolute = value.startsWith("/") ? "https://media-service.example" + value : value;
    try {
      okhttp3.HttpUrl parsed = okhttp3.HttpUrl.get(absolute);
      if (!parsed.isHttps()
          || !parsed.host().equals("media-service.example")
          || parsed.port() != 443
          || !parsed.username().isEmpty()
          || !parsed.password().isEmpty()
          || !parsed.encodedPath().equals("/mp4player/api/media")) {
        return null;
      }
      return parsed.toString();
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Form encoding in UTF-8, so a space becomes "+"; a null value makes the encoder throw and
   * yields "".
   */
  public static String urlEncode(String value) {
    try {
      return java.net.URLEncoder.encode(value, "UTF-8");
    } catch (Exception ignored) {
      return "";
    }
  }
}
