package cn.obdador.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

/** Holds the process-wide playback cache, the main-thread handler and small HTTP helpers. */
public final class NetUtils {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static PlaybackCache instance;

    /** The playback cache, created once on the application context. */
    public static synchronized PlaybackCache getInstance(Context context) {
        if (instance == null) instance = new PlaybackCache(context.getApplicationContext());
        return instance;
    }

    /** All values of a header, names compared case-insensitively, joined with ","; "" if absent. */
    public static String joinHeaderValues(String name, Map<String, List<String>> headers) {
        StringBuilder joined = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() == null || !entry.getKey().equalsIgnoreCase(name)) continue;
            for (String value : entry.getValue()) {
                if (joined.length() > 0) joined.append(',');
                joined.append(value);
            }
        }
        return joined.toString();
    }

    /** Lowercase hex SHA-256 of the UTF-8 bytes. */
    public static String sha256Hex(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
