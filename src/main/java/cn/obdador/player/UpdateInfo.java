/*
 * Parses an update manifest into validated final fields, throwing IOException with a user-facing
 * message when a field is missing, malformed or out of range. The constructor checks schema,
 * package, version, size, SDK range, download URL and checksum in turn, then keeps up to 12 notes
 * and the manifest's JSON text. parse wraps it so callers only ever see IOException.
 */
package cn.obdador.player;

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
    public final String json;

    public UpdateInfo(JSONObject object) throws IOException, JSONException {
        // Only schema 1 is accepted, and any other value stops before the other fields are read.
        if (object.getInt("schema") != 1) throw new IOException("更新信息版本暂不支持");
        packageName = object.getString("packageName");
        versionName = object.getString("versionName");
        versionCode = object.getLong("versionCode");
        sizeBytes = object.getLong("sizeBytes");
        minSdk = object.getInt("minSdk");
        apkUrl = object.getString("apkUrl");
        sha256 = object.getString("sha256");
        object.optString("publishedAt", "");
        // versionName must start with a digit and be 1 to 65 letters, digits, dots, underscores or
        // hyphens; size must be 1 byte to 200 MiB (209715200 bytes) and minSdk 24 to 100.
        if (!packageName.equals("cn.obdador.player")
                || !versionName.matches("[0-9][A-Za-z0-9._-]{0,64}") || versionCode <= 0
                || sizeBytes <= 0 || sizeBytes > 200 * 1024 * 1024
                || minSdk < 24 || minSdk > 100) {
            throw new IOException("更新信息校验失败");
        }
        try {
            URI uri = new URI(apkUrl);
            // The APK link must be https on the service host at the default port or 443, with no
            // user info, query or fragment, and a path naming an ObdaDor APK under /apps/obdador/.
            if (!"https".equals(uri.getScheme())
                    || !"media-service.example".equals(uri.getHost())
                    || (uri.getPort() != -1 && uri.getPort() != 443)
                    || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                    || uri.getRawFragment() != null
                    || !uri.getRawPath().matches("/apps/obdador/ObdaDor-[0-9][A-Za-z0-9._-]{0,64}\\.apk")) {
                throw new IOException("更新信息校验失败");
            }
        } catch (IOException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IOException("更新信息校验失败");
        }
        // The file name must repeat versionName, so for "2.6.0" the URL has to end in
        // "/ObdaDor-2.6.0.apk"; the checksum must be 64 hex digits.
        if (sha256 == null || !sha256.matches("[a-fA-F0-9]{64}")
                || !apkUrl.endsWith("/ObdaDor-" + versionName + ".apk")) {
            throw new IOException("更新信息校验失败");
        }
        ArrayList values = new ArrayList();
        JSONArray array = object.optJSONArray("notes");
        if (array != null) {
            // Only the first 12 notes are read; each is trimmed, blanks are skipped and the rest
            // are cut to 500 characters.
            for (int i = 0; i < Math.min(array.length(), 12); i++) {
                String note = array.getString(i).trim();
                if (!note.isEmpty()) {
                    values.add(note.substring(0, Math.min(note.length(), 500)));
                }
            }
        }
        notes = Collections.unmodifiableList(values);
        // json keeps the parsed object's serialization, not the raw input text.
        json = object.toString();
    }

    /**
     * Malformed JSON, missing fields or wrong types become a generic cannot-read IOException,
     * while validation failures keep their own message.
     */
    public static UpdateInfo parse(String rawJson) throws IOException {
        try {
            return new UpdateInfo(new JSONObject(rawJson));
        } catch (IOException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IOException("更新信息无法读取，请稍后重试");
        }
    }
}
