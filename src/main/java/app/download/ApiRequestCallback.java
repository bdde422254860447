/*
 * Handles a response carrying a csrf_token by sending the stored method, path and JSON body to the
 * fixed host with that token and an Origin header. The result of that request goes to the original
 * ReportCallback.
 */
package app.download;

import java.nio.charset.Charset;

import org.json.JSONObject;

import analytics.ReportCallback;

public final class ApiRequestCallback implements ResponseCallback {
	public final ApiClient client;
	public final String path;
	public final String accountId;
	public final String method;
	public final JSONObject body;
	public final ReportCallback callback;

	public ApiRequestCallback(ApiClient client, String accountId, ReportCallback callback, String path, String method, JSONObject body) {
		this.client = client;
		this.accountId = accountId;
		this.callback = callback;
		this.path = path;
		this.method = method;
		this.body = body;
	}

	@Override
	public final void onResponse(JSONObject response, String error, int status) {
		ApiClient client = this.client;
		String path = this.accountId;
		ReportCallback callback = this.callback;
		// Stops quietly if the account changed; checkAccount has already told the callback.
		if (!ApiRequestCallback.this.client.checkAccount(path, callback)) {
			return;
		}
		// Errors pass straight through; past this point response must be non-null.
		if (error != null) {
			callback.onResponse(null, error, status);
			return;
		}
		h2.h_2 requestb = new h2.h_2();
		requestb.r("https://videohub.example" + this.path);
		requestb.l("Origin", "https://videohub.example");
		requestb.l("X-CSRF-Token", response.optString("csrf_token"));
		String s1 = body.toString();
		u3.t_2 typeJSON = c4.d_2.s("application/json; charset=utf-8");
		Charset charset1 = t3.a_2.a;
		Charset charset2 = typeJSON.a(null);
		u3.t_2 mediaType;
		Charset charset;
		// When the media type names no charset, the body is encoded with t3.a_2.a and the type is
		// rebuilt with charset=utf-8 appended; a parse failure there leaves the type null.
		if (charset2 == null) {
			charset = charset1;
			String s2 = typeJSON + "; charset=utf-8";
			try {
				mediaType = c4.d_2.s(s2);
			} catch (IllegalArgumentException e) {
				mediaType = null;
			}
		} else {
			charset = charset2;
			mediaType = typeJSON;
		}
		byte[] mediaBytes = s1.getBytes(charset);

		int length = mediaBytes.length;
		v3.b_2.c(mediaBytes.length, 0, length);
		u3.x_2 requestBody = new u3.x_2(mediaType, length, mediaBytes);
		String method = this.method;

		requestb.m(method, requestBody);
		client.execute(requestb.c(), callback);
	}
}
