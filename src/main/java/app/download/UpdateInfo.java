/*
 * Parses update metadata from JSON and builds an object only if every check passes; otherwise the
 * constructor throws IOException. Checks cover schema 1, a fixed package name, version, size and
 * minSdk ranges, and an https link on the fixed host at port 443 or none whose file name carries
 * versionName. The sha256 must be 64 hex digits.
 */
package app.download;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateInfo {
	public final String packageName;
	public final String versionName;
	public final long versionCode;
	public final long sizeBytes;
	public final int minSdk;
	public final String apkUrl;
	public final String sha256;
	public final List notes;
	public final String rawJson;

	public UpdateInfo(JSONObject json) throws IOException, JSONException {
		if (json.getInt("schema") != 1) {
			throw new IOException("更新信息版本暂不支持");
		}
		packageName = json.getString("packageName");
		versionName = json.getString("versionName");
		versionCode = json.getLong("versionCode");
		sizeBytes = json.getLong("sizeBytes");
		minSdk = json.getInt("minSdk");
		apkUrl = json.getString("apkUrl");
		sha256 = json.getString("sha256");
		json.optString("publishedAt", "");
		// 209715200 bytes is 200 MiB; versionName must start with a digit and minSdk lie in 24 to
		// 100.
		if (packageName.equals("example.videohub.player") &&
		    versionName.matches("[0-9][A-Za-z0-9._-]{0,64}") &&
		    versionCode > 0 &&
		    sizeBytes > 0 && sizeBytes <= 209715200L &&
		    minSdk >= 24 && minSdk <= 100) {
			boolean ok = false;
			try {
				URI uri = new URI(apkUrl);
				if ("https".equals(uri.getScheme())) {
					if ("videohub.example".equals(uri.getHost())) {
						int port = uri.getPort();
						// getPort returns -1 when the URI names no port.
						if ((port == -1 || port == 443) &&
						    uri.getRawUserInfo() == null &&
						    uri.getRawQuery() == null &&
						    uri.getRawFragment() == null) {
							ok = uri.getRawPath().matches("/apps/videohub/VideoHub-[0-9][A-Za-z0-9._-]{0,64}\\.apk");
						}
					}
				}
			} catch (Exception e) {
				ok = false;
			}
			if (ok && sha256 != null && sha256.matches("[a-fA-F0-9]{64}")) {
				// The link must name this exact versionName, not just any well-formed version.
				if (apkUrl.endsWith("/VideoHub-" + versionName + ".apk")) {
					this.rawJson = json.toString();
					ArrayList<String> notes = new ArrayList<>();
					JSONArray raw = json.optJSONArray("notes");
					if (raw != null) {
					    // At most the first 12 notes are read; each is trimmed, blank ones are
					    // dropped and the rest cut to 500 characters.
					    for (int i = 0; i < Math.min(raw.length(), 12); i++) {
					        String note = raw.getString(i).trim();
					        if (!note.isEmpty()) {
					            notes.add(note.substring(0, Math.min(note.length(), 500)));
					        }
					    }
					}
					this.notes = Collections.unmodifiableList(notes);
					return;
				}
			}
		}
		throw new IOException("更新信息校验失败");
	}

	public static UpdateInfo parse(String json) {
		try {
			// A validation IOException keeps its own message; any other error, such as malformed
			// JSON, becomes a generic IOException, and both leave through sneakyThrow unchecked.
			try {
				return new UpdateInfo(new JSONObject(json));
			}
			catch (IOException ex) {
				throw ex;
			}
			catch (Exception e) {
				throw new IOException("更新信息无法读取，请稍后重试");
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	// Lets checked exceptions pass through a method that does not declare them.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
