package cn.obdador.player;

import java.nio.charset.Charset;

import org.json.JSONObject;

import a1.ErrorSink;

/** Once the CSRF token arrives, sends the JSON body to the given path with the given method. */
public final class JsonPostRequest implements ApiCallback {
    public final ApiClient session;
    public final String key;
    public final ErrorSink callback;
    public final String path;
    public final String httpMethod;
    public final JSONObject body;

    public JsonPostRequest(ApiClient session, String key, ErrorSink callback,
                        String apiPath, String method, JSONObject body) {
        this.session = session;
        this.key = key;
        this.callback = callback;
        this.path = apiPath;
        this.httpMethod = method;
        this.body = body;
    }

    @Override public final void onResponse(JSONObject source, String sourceName, int errorCode) {
        // Nothing is sent when checkAccount rejects the key.
        if (!session.checkAccount(key, callback)) return;
        // A non-null sourceName is treated as a failure and forwarded with its code, and no
        // request is built.
        if (sourceName != null) { callback.onResponse(null, sourceName, errorCode); return; }
        e4.d0_2 builder = new e4.d0_2();
        builder.g("https://player-service.example" + path);
        builder.c("Origin", "https://player-service.example");
        // A missing token makes optString return an empty string, so the header is still sent.
        builder.c("X-CSRF-Token", source.optString("csrf_token"));
        String json = body.toString();
        e4.z_2 mediaType = android.support.v4.media.session.b_2.o("application/json; charset=utf-8");
        // Encode with the media type's charset; without one, use UTF-8 and add it to the type.
        Charset charset = d4.a_2.a;
        Charset declared = mediaType.a(null);
        if (declared == null) {
            String withCharset = mediaType + "; charset=utf-8";
            // If the charset-suffixed type fails to parse, mediaType stays null and the body goes
            // out without a type.
            mediaType = null;
            try {
                mediaType = android.support.v4.media.session.b_2.o(withCharset);
            } catch (IllegalArgumentException ignored) {
            }
        } else {
            charset = declared;
        }
        // The content length counts encoded bytes, not characters. For example, "é" is 2 bytes in
        // UTF-8.
        byte[] bytes = json.getBytes(charset);
        int length = bytes.length;
        f4.b_2.c(bytes.length, 0, length);
        e4.f0_2 requestBody = new e4.f0_2(mediaType, length, bytes);
        builder.e(httpMethod, requestBody);
        session.execute(builder.b(), callback, null);
    }
}
