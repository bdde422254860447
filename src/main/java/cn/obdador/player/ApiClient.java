package cn.obdador.player;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Base64;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import net.ErrorSink;
import net.RequestHost;

import org.json.JSONArray;
import org.json.JSONObject;

import storage.PlayerBuilderConfig;

/**
 * Owns the session cookies, the HTTP client and the profile snapshot used to reject work whose
 * account has since changed.
 */
public final class ApiClient {
  public final e4.b0_2 client;
  public final PlayerBuilderConfig session;
  public final HashSet pending = new HashSet();
  public final ArrayDeque queue = new ArrayDeque();
  public final Handler handler = new Handler(android.os.Looper.getMainLooper());
  public boolean busy;
  public volatile JSONObject profile;

  public ApiClient(DuskApp app) {
    PlayerBuilderConfig config = new PlayerBuilderConfig();
    config.cookies = new ArrayList();
    SharedPreferences preferences =
        app.getSharedPreferences("secure-session", android.content.Context.MODE_PRIVATE);
    config.prefs = preferences;
    try {
      // The sealed value is base64 IV, ':', then base64 AES-GCM ciphertext (128-bit tag) of a JSON
      // array of cookie strings.
      String stored = preferences.getString("sealed", null);
      if (stored != null) {
        String[] parts = stored.split(":");
        javax.crypto.Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
            Cipher.DECRYPT_MODE,
            PlayerBuilderConfig.sessionKey(),
            new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        JSONArray cookies =
            new JSONArray(
                new String(
                    cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                    java.nio.charset.StandardCharsets.UTF_8));
        for (int i = 0; i < cookies.length(); i++) {
          e4.w_2 urlBuilder =
              new e4.w_2();
          urlBuilder.c(null, "https://media-service.example");
          e4.x_2 url = urlBuilder.a();
          e4.q_2 cookie =
              f0.e_2.p(
                  url,
                  cookies.getString(i));
          // Only cookies that parse and pass the current-time check are restored.
          if (cookie != null && cookie.c > System.currentTimeMillis()) {
            ((ArrayList) config.cookies).add(cookie);
          }
        }
      }
    } catch (Exception ignored) {
      ((SharedPreferences) config.prefs).edit().remove("sealed").apply();
    }
    session = config;
    e4.a0_2 clientBuilder =
        new e4.a0_2();
    clientBuilder.j = session;
    java.util.concurrent.TimeUnit unit = java.util.concurrent.TimeUnit.SECONDS;
    clientBuilder.b(15L);
    clientBuilder.c(45L);
    clientBuilder.a(65L, unit);
    clientBuilder.h = false;
    client = new e4.b0_2(clientBuilder);
  }

  public final ActiveTaskHandle get(
      String path,
      a2.c_2 owner,
      ApiCallback callback) {
    ActiveTaskHandle task = new ActiveTaskHandle(owner);
    e4.d0_2 request =
        new e4.d0_2();
    request.g("https://media-service.example" + path);
    request.e("GET", null);
    execute(request.b(), callback, task);
    return task;
  }

  public final void post(String path, JSONObject body, ApiCallback callback) {
    enqueue("POST", path, body, callback);
  }

  public final void enqueue(String method, String path, JSONObject body, ApiCallback callback) {
    // Capture the account at enqueue time.
    String owner = accountKey(profile);
    // Posted to the main looper, so requests start on the main thread in the order they were
    // enqueued.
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
   * Runs one queued task at a time; busy is not cleared here, so later calls do nothing until it
   * is reset.
   */
  public final void drainQueue() {
    if (busy || queue.isEmpty()) return;
    busy = true;
    ((Runnable) queue.remove()).run();
  }

  /**
   * Work proceeds only while the account captured at enqueue is still current; otherwise the sink
   * gets a 409 with no body.
   */
  public final boolean checkAccount(String owner, ErrorSink sink) {
    if (owner.equals(accountKey(profile))) return true;
    sink.onResponse(null, "账号已变化，请重新操作", 409);
    return false;
  }

  public final void execute(e4.e0_2 request, ApiCallback callback, ActiveTaskHandle task) {
    // Snapshot the profile under which this request started.
    JSONObject owner = profile;
    e4.b0_2 httpClient = client;
    e4.d0_2 requestBuilder = request.j();
    requestBuilder.c("User-Agent", "ObdaDor-Android/2.5.9 (Android)");
    e4.e0_2 projection = requestBuilder.b();
    i4.i_2 httpTask = new i4.i_2(httpClient, projection);
    // The call is attached under the task's lock, so a close that happened first is seen here.
    if (task != null) {
      synchronized (task) {
        task.delegate = httpTask;
        if (task.closed) httpTask.d();
      }
    }
    httpTask.e(
        new RequestHost(this, task, callback, owner));
  }

  /**
   * Builds an object from alternating key and value arguments, e.g. ("a","1","b","2") gives
   * {"a":"1","b":"2"}. An odd count or null key stops at that pair and keeps the earlier ones.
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
   * A null current profile yields key "", which never equals a non-empty owner, so this never
   * installs a first profile.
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

  /**
   * Identity falls back from id to public_id to email; null or an object with none yields "".
   */
  public static String accountKey(JSONObject object) {
    return object == null ? "" : object.optString("id", object.optString("public_id", object.optString("email", "")));
  }

  /**
   * Relative paths are made absolute on the media host. The result is non-null only for that host,
   * port 443 and the media API path.
   */
  public static String resolveMediaUrl(String value) {
    String absolute = value.startsWith("/") ? "https://media-service.example" + value : value;
    try {
      e4.w_2 parsedBuilder =
          new e4.w_2();
      parsedBuilder.c(null, absolute);
      e4.x_2 parsed = parsedBuilder.a();
      if (!parsed.i
          || !parsed.d.equals("media-service.example")
          || parsed.e != 443
          || !parsed.b.isEmpty()
          || !parsed.c.isEmpty()
          || !parsed.b().equals("/mp4player/api/media")) {
        return null;
      }
      return parsed.h;
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Form encoding, so spaces become '+'; returns "" on failure.
   */
  public static String urlEncode(String value) {
    try {
      return java.net.URLEncoder.encode(value, "UTF-8");
    } catch (Exception ignored) {
      return "";
    }
  }
}
