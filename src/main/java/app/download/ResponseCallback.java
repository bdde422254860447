/*
 * Receives a JSON result, a message string and an int status.
 */
package app.download;

import org.json.JSONObject;

public interface ResponseCallback {
	void onResponse(JSONObject json, String key, int pendingRequest);
}
