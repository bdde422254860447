/*
 * Handles the reply to a CSRF-token request by building and sending the real JSON request. The
 * account is checked first, and an error reported by the token step is forwarded unchanged.
 * Otherwise the body is serialized, attached under the configured HTTP method with the token
 * header, and handed to the session, which executes it with the same error sink.
 */
package cn.obdador.player;

import java.nio.charset.Charset;

import org.json.JSONObject;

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
        // Stops silently when checkAccount rejects the key; the check runs first, so a reply that
        // arrives for a stale account is not sent on.
        if (!session.checkAccount(key, callback)) return;
        // A non-null sourceName marks a failed token step; the sink gets null data with that name
        // and code, and no request is built.
        if (sourceName != null) { callback.onResponse(null, sourceName, errorCode); return; }
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        builder.url("https://media-service.example" + path);
        builder.header("Origin", "https://media-service.example");
        builder.header("X-CSRF-Token", source.optString("csrf_token"));
        String json = body.toString();
        okhttp3.MediaType mediaType = okhttp3.MediaType.get("application/json; charset=utf-8");
        // Encode with the media type's charset; without one, use UTF-8 and add it to the type.
        Charset charset = java.nio.charset.StandardCharsets.UTF_8;
        // The type parsed above already declares UTF-8, so normally the else branch runs and the
        // body is encoded as UTF-8.
        Charset declared = mediaType.charset(null);
        if (declared == null) {
            String withCharset = mediaType + "; charset=utf-8";
            mediaType = null;
            try {
                mediaType = okhttp3.MediaType.get(withCharset);
            } catch (IllegalArgumentException ignored) {
            }
        } else {
            charset = declared;
        }
        byte[] bytes = json.getBytes(charset);
        int length = bytes.length;
        okhttp3.internal.Util.checkOffsetAndCount(bytes.length, 0, length);
        okhttp3.RequestBody requestBody = okhttp3.RequestBody.create(bytes, mediaType, 0, length);
        builder.method(httpMethod, requestBody);
        session.execute(builder.build(), callback, null);
    }
}
