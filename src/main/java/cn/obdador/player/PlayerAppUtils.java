package cn.obdador.player;

import android.animation.ValueAnimator;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import app.download.ProgressListener;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import androidx.core.view.ViewCompat;
import androidx.media3.datasource.DataSourceBitmapLoader;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.CacheBitmapLoader;
import androidx.media3.session.MediaSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PlayerAppUtils {

    public static final String[] cardFields = {
            "id",
            "key",
            "category",
            "source",
            "title",
            "cover",
            "coverProxy",
            "year",
            "region",
            "genre",
            "note",
            "meta",
            "version",
            "description"
    };
    public static final int[] cardFieldLimits = {
            4096,
            2048,
            16,
            64,
            300,
            2048,
            4096,
            16,
            128,
            256,
            300,
            300,
            128,
            1200
    };

    public static boolean isDarkMode(Context context) {
        String theme = getThemePreference(context);
        if ("dark".equals(theme)) return true;
        if (!"system".equals(theme)) return false;
        Configuration configuration = Build.VERSION.SDK_INT >= 31
                ? Resources.getSystem().getConfiguration() 
                : context.getResources().getConfiguration();
        return (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean areAnimationsEnabled(Context context) {
        AccessibilityManager accessibilityManager =
                (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibilityManager != null && accessibilityManager.isTouchExplorationEnabled()) {
            return false;
        }
        try {
            if (Settings.Global.getFloat(
                    context.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE,
                    1f
            ) <= 0f) {
                return false;
            }
        } catch (SecurityException ignored) {
            // Unreadable setting: fall back to the animator check.
        }
        return Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled();
    }

    public static void applyNightMode(Context context) {
        if (Build.VERSION.SDK_INT < 31) return;
        UiModeManager manager = context.getSystemService(UiModeManager.class);
        if (manager == null) return;
        String theme = getThemePreference(context);
        manager.setApplicationNightMode("dark".equals(theme)
                ? UiModeManager.MODE_NIGHT_YES
                : ("light".equals(theme)
                ? UiModeManager.MODE_NIGHT_NO
                : UiModeManager.MODE_NIGHT_AUTO));
    }

    public static String getThemePreference(Context context) {
        String theme = context.getSharedPreferences("appearance", 
                Context.MODE_PRIVATE).getString("theme", "system");
        return "light".equals(theme) || "dark".equals(theme)
                ? theme : "system";
    }

    public static DeepLinkTarget parseDeepLink(Intent intent) {
        try {
            if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return null;
            Uri data = intent.getData();
            String raw = data == null ? null : data.toString();
            if (raw == null || raw.length() == 0 || raw.length() > 4096) return null;
            for (int i = 0; i < raw.length(); i++) {
                if (raw.charAt(i) <= 32 || raw.charAt(i) == 127) return null;
            }

            URI uri = new URI(raw);
            if (uri.isOpaque()
                    || !"https".equalsIgnoreCase(uri.getScheme())
                    || !"exampleapp.example".equalsIgnoreCase(uri.getHost())
                    || uri.getRawUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)
                    || uri.getRawFragment() != null) return null;
            String path = uri.getRawPath();
            if (!"/mp4player/".equals(path) && !"/mp4player".equals(path)) return null;

            String type = "anime";
            boolean play = false;
            boolean typeSeen = false;
            String rawQuery = uri.getRawQuery();
            if (rawQuery != null) {
                for (String part : rawQuery.split("&", -1)) {
                    String[] parts = part.split("=", 2);
                    String key = java.net.URLDecoder.decode(parts[0], "UTF-8");
                    String value = parts.length == 2 ? java.net.URLDecoder.decode(parts[1], "UTF-8") : "";
                    if ("category".equals(key)) {
                        if (typeSeen || !Arrays.asList("anime", "movie", "tv").contains(value)) return null;
                        type = value;
                        typeSeen = true;
                    }
                    if ("open".equals(key) || "play".equals(key)) play = true;
                }
            }
            return new DeepLinkTarget(type, play);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static int getNetworkPreference(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("playback", Context.MODE_PRIVATE);
        synchronized (PlayerAppUtils.class) {
            Map<String, ?> values = preferences.getAll();
            Object version = values.get("network_default_version");
            Object value = values.get("network");

            if (!(version instanceof Integer) || (Integer) version < 1) {
                saveNetworkPreference(preferences, 2);
                return 2;
            }
            if (value instanceof Integer
                    && ((Integer) value == 0
                    || (Integer) value == 1
                    || (Integer) value == 2)) {
                return (Integer) value;
            }
            saveNetworkPreference(preferences, 2);
            return 2;
        }
    }

    public static synchronized void saveNetworkPreference(SharedPreferences preferences, int value) {
        int stored = value == 0 || value == 1 || value == 2
                ? value : 2;
        preferences.edit()
                .putInt("network", stored)
                .putInt("network_default_version", 1)
                .apply();
    }

    public static boolean isEpisodeKey(String value) {
        return value != null && value.matches("e1:[0-9a-f]{64}");
    }

    public static String truncateText(String value, int maxChars) {
        if (value.length() <= maxChars) return value;
        int end = maxChars;
        if (end > 0 && Character.isHighSurrogate(value.charAt(end - 1))) end--;
        return value.substring(0, end);
    }

    public static String stripControlChars(String value, boolean allowLineBreaks) {
        StringBuilder clean = new StringBuilder();
        for (int index = 0; index < value.length(); index++) {
            char next = value.charAt(index);
            if ((next < 32 && (!allowLineBreaks || (next != '\n' && next != '\t'))) || next == 127)
                next = ' ';
            clean.append(next);
        }
        return clean.toString();
    }

    public static boolean isAuthReturnUrl(String value) {
        try {
            URI uri = new URI(value);
            if (uri.getRawUserInfo() != null
                    || uri.getPort() != -1
                    || uri.getFragment() != null) return false;
            return ("https".equals(uri.getScheme())
                    && "exampleapp.example".equals(uri.getHost())
                    && "/apps/exampleapp/auth-return".equals(uri.getRawPath()))
                    || ("exampleapp".equals(uri.getScheme())
                    && "auth".equals(uri.getHost())
                    && "/callback".equals(uri.getRawPath()));
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void savePendingAuth(LoginActivity activity, String flow, String verifier) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONObject pending = ApiClient.jsonOf("flow", flow, "verifier", verifier);
        pending.put("expires", System.currentTimeMillis() + 600000L);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getPendingAuthKey());
        String sealed = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(cipher.doFinal(pending.toString().getBytes(StandardCharsets.UTF_8)),
                Base64.NO_WRAP);
        if (!activity.getSharedPreferences("auth-pending", Context.MODE_PRIVATE).edit()
                .putString("sealed", sealed).commit()) {
            throw new IOException();
        }
    }

    public static void clearPendingAuth(LoginActivity activity) {
        activity.getSharedPreferences("auth-pending", Context.MODE_PRIVATE).edit().clear().apply();
    }

    public static SecretKey getPendingAuthKey() throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias("exampleapp.oauth.pending")) {
            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("exampleapp.oauth.pending", 3).setBlockModes("GCM")
                    .setEncryptionPaddings("NoPadding").build());
            generator.generateKey();
        }
        return (SecretKey) keyStore.getKey("exampleapp.oauth.pending", null);
    }

    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) hex.append(String.format(Locale.US, "%02x", b & 0xff));
        return hex.toString();
    }

    /** Hex SHA-256 of a signing certificate. */
    public static String certificateFingerprint(byte[] certificate) throws IOException {
        try {
            return toHex(MessageDigest.getInstance("SHA-256").digest(certificate));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public static boolean isPublicHttpUrl(String value) {
        try {
            for (int i = 0; i < value.length(); i++)
                if (Character.isWhitespace(value.charAt(i)) || value.charAt(i) == '\\') return false;
            okhttp3.HttpUrl url = okhttp3.HttpUrl.get(value);
            String scheme = url.scheme();
            String host = url.host().toLowerCase(Locale.ROOT);
            while (host.endsWith(".")) host = host.substring(0, host.length() - 1);
            if ((!scheme.equals("http") && !scheme.equals("https"))
                    || !url.username().isEmpty()
                    || !url.password().isEmpty()
                    || url.fragment() != null) return false;
            return isPublicHost(host);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean isPublicHost(String host) {
        if (host.equals("localhost")
                || host.endsWith(".localhost")
                || host.endsWith(".local")) return false;
        if (host.matches("[0-9.]+") || host.contains(":")) {
            try {
                InetAddress address = InetAddress.getByName(host);
                if (!isPublicAddress(address)) return false;
                byte[] bytes = address.getAddress();
                if (bytes.length == 4) {
                    int first = bytes[0] & 0xff;
                    int second = bytes[1] & 0xff;
                    int third = bytes[2] & 0xff;
                    int fourth = bytes[3] & 0xff;
                    if (first == 192 && second == 0 && (third == 2
                            || (third == 0 && fourth != 9 && fourth != 10))) return false;
                    if (first == 198 && second == 51 && third == 100) return false;
                    if (first == 203 && second == 0 && third == 113) return false;
                } else {
                    if (host.startsWith("2001:db8:")) return false;
                    if (host.startsWith("100:")) return false;
                }
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
        return host.contains(".");
    }

    /**
     * False for wildcard, loopback, link-local, site-local, multicast, shared (100.64.0.0/10) and
     * unique-local (fc00::/7) addresses.
     */
    public static boolean isPublicAddress(InetAddress address) {
        if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
                || address.isSiteLocalAddress() || address.isMulticastAddress()) return false;
        byte[] bytes = address.getAddress();
        if (bytes.length == 4) return !((bytes[0] & 0xff) == 100 && (bytes[1] & 0xc0) == 64);
        return (bytes[0] & 0xfe) != 0xfc;
    }

    public static boolean isValidDetailId(JSONObject card) {
        try {
            String id = card.getString("id");
            String[] parts = id.split("\\.", -1);
            if (parts.length != 2
                    || !parts[0].matches("[A-Za-z0-9_-]+")
                    || !parts[1].matches("[0-9a-f]{32}")) return false;
            JSONObject claims = new JSONObject(
                    new String(Base64.decode(parts[0], Base64.URL_SAFE | Base64.NO_WRAP),
                            StandardCharsets.UTF_8));
            Iterator<String> keys = claims.keys();
            while (keys.hasNext())
                if (!Arrays.asList("k", "e", "s", "u", "c").contains(keys.next())) return false;
            if (!"detail".equals(claims.optString("k"))
                    || !hasSafeInteger(claims, "e")
                    || claims.optLong("e") != 0
                    || !(claims.opt("u") instanceof String)) return false;
            String upstream = claims.getString("u");
            if (upstream.isEmpty()
                    || upstream.length() > 2048
                    || upstream.startsWith("match:")
                    || !stripControlChars(upstream, false).equals(upstream)
                    || !claims.optString("s").equals(card.optString("source"))
                    || !card.optString("key").equals(card.optString("source") + ":" + upstream))
                return false;
            return upstream.matches("[0-9]+") || isPublicHttpUrl(upstream);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static String computeWorkKey(JSONObject card) {
        if (card == null) return "";
        String category = card.optString("category");
        String key = card.optString("key");
        if (!category.matches("anime|movie|tv")
                || key.isEmpty()
                || key.length() > 2048
                || key.startsWith("MXdm:match:")) return "";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((category + "\u0000" + key).getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder("w1:");
            for (byte value : digest) {
                result.append("0123456789abcdef".charAt((value & 0xff) >>> 4));
                result.append("0123456789abcdef".charAt(value & 0x0f));
            }
            return result.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    public static JSONObject sanitizeWorkCard(JSONObject source) {
        String workKey = computeWorkKey(source);
        if (workKey.isEmpty()) return null;
        JSONObject card = new JSONObject();
        try {
            for (int i = 0; i < cardFields.length; i++) {
                String field = cardFields[i];
                Object raw = source.opt(field);
                String value = raw instanceof String ? (String) raw
                        : (field.equals("year") && raw instanceof Number ? raw.toString() : "");
                if (i < 5) {
                    if (value.trim().isEmpty() || value.length() > cardFieldLimits[i]
                            || !stripControlChars(value, false).equals(value)) return null;
                } else {
                    if ((field.equals("cover") || field.equals("coverProxy"))
                            && value.length() > cardFieldLimits[i]) value = "";
                    else value = truncateText(
                                stripControlChars(value, field.equals("description")), cardFieldLimits[i]);
                }
                if ((field.equals("cover") || field.equals("coverProxy")) && !value.isEmpty()
                        && !isPublicHttpUrl(value)) value = "";
                card.put(field, value);
            }
            if (!isValidDetailId(card)) return null;
            card.put("workKey", workKey);
            String[] optionalFields = {
                    "description",
                    "coverProxy",
                    "cover",
                    "meta",
                    "note",
                    "genre",
                    "region",
                    "version"
            };
            for (String field : optionalFields) {
                if (card.toString().getBytes(StandardCharsets.UTF_8).length <= 12_000) break;
                card.put(field, "");
            }
            return card.toString().getBytes(StandardCharsets.UTF_8).length <= 12_000 ? card : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static JSONObject toLibraryItem(JSONObject item) {
        JSONObject card = copyJson(item.optJSONObject("card"));
        if (card == null) return null;
        try {
            card.put("workKey", item.optString("workKey"))
                    .put("libraryUpdatedAt", item.optLong("updatedAt"));
            if (item.optString("kind").equals("history")) {
                JSONObject watch = new JSONObject();
                for (String field : new String[]{
                        "episodeKey",
                        "episodeName",
                        "positionMs",
                        "durationMs",
                        "completed",
                        "updatedAt"
                }) if (item.has(field)) watch.put(field, item.get(field));
                card.put("watch", watch);
            }
            return card;
        } catch (Exception ignored) {
            return card;
        }
    }

    public static JSONObject sanitizeSyncItem(JSONObject item) {
        if (item == null
                || !item.optString("kind").matches("favorite|history")
                || !item.optString("workKey").matches("w1:[0-9a-f]{64}")
                || !hasSafeInteger(item, "revision")
                || !hasSafeInteger(item, "updatedAt")
                || !(item.opt("deleted") instanceof Boolean)) return null;
        JSONObject clean = copyJson(item);
        if (clean == null) return null;
        if (!item.optBoolean("deleted")) {
            JSONObject card = sanitizeWorkCard(item.optJSONObject("card"));
            if (card == null || !card.optString("workKey").equals(item.optString("workKey"))) return null;
            if (item.optString("kind").equals("history")) {
                String episodeKey = item.optString("episodeKey");
                long position = item.optLong("positionMs");
                long duration = item.optLong("durationMs");
                final long maximumDurationMs = 30L * 24L * 60L * 60L * 1000L;
                if ((!episodeKey.isEmpty() && !isEpisodeKey(episodeKey))
                        || !hasSafeInteger(item, "positionMs")
                        || !hasSafeInteger(item, "durationMs")
                        || position > duration
                        || duration > maximumDurationMs
                        || !(item.opt("completed") instanceof Boolean)) return null;
            }
            try {
                clean.put("card", card);
            } catch (Exception ignored) {
            }
        }
        return clean;
    }

    public static JSONObject createSyncOperation(
            String kind, JSONObject item, boolean deleted, boolean importOnly, long baseRevision) {
        JSONObject card = sanitizeWorkCard(item);
        if (card == null) return null;
        try {
            JSONObject operation = new JSONObject()
                    .put("opId", UUID.randomUUID().toString())
                    .put("kind", kind)
                    .put("workKey", card.getString("workKey"))
                    .put("baseRevision", baseRevision)
                    .put("deleted", deleted);
            if (importOnly) operation.put("importOnly", true);
            if (!deleted) {
                operation.put("card", card);
                if (kind.equals("history")) {
                    JSONObject watch = importOnly ? null : item.optJSONObject("watch");
                    String episodeKey = watch == null ? "" : watch.optString("episodeKey");
                    if (!isEpisodeKey(episodeKey)) episodeKey = "";
                    // Durations are capped at 30 days.
                    long duration = !episodeKey.isEmpty() && watch != null
                            ? Math.max(0L, Math.min(2592000000L, watch.optLong("durationMs"))) : 0L;
                    long position = watch != null
                            ? Math.max(0L, Math.min(duration, watch.optLong("positionMs"))) : 0L;
                    operation.put("episodeKey", episodeKey)
                            .put("episodeName", watch != null
                                    ? truncateText(stripControlChars(watch.optString("episodeName"), false), 160)
                                    : "")
                            .put("positionMs", position)
                            .put("durationMs", duration)
                            .put("completed", watch != null && !episodeKey.isEmpty()
                                    && watch.optBoolean("completed"));
                }
            }
            return operation;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static String describeWatchProgress(JSONObject card) {
        JSONObject watch = card == null ? null : card.optJSONObject("watch");
        if (watch == null) return "";
        String episode = watch.optString("episodeName");
        if (watch.optBoolean("completed")) {
            return (episode.isEmpty() ? "" : episode + " · ") + "已看完";
        }
        long seconds = Math.max(0, watch.optLong("positionMs")) / 1000;
        String position = seconds > 0
                ? String.format(Locale.ROOT, "看到 %d:%02d", seconds / 60, seconds % 60)
                : "上次观看";
        return (episode.isEmpty() ? "" : episode + " · ") + position;
    }

    public static JSONObject copyJson(JSONObject source) {
        if (source == null) return null;
        try {
            return new JSONObject(source.toString());
        } catch (Exception ignored) {
            return null;
        }
    }

    public static void copyAndVerify(
            InputStream source,
            OutputStream destination,
            long maximumBytes,
            String expectedSha256,
            BooleanSupplier canceled,
            ProgressListener progressListener) throws IOException, NoSuchAlgorithmException {
        if (maximumBytes <= 0 || maximumBytes > 200 * 1024 * 1024
                || expectedSha256 == null || !expectedSha256.matches("[a-fA-F0-9]{64}"))
            throw new IOException("更新信息无效，请稍后重试");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[32 * 1024];
        long written = 0;
        while (true) {
            if (canceled.getAsBoolean()) throw new IOException("下载已取消");
            int read = source.read(buffer);
            if (read < 0) break;
            if (read == 0) continue;
            written += read;
            if (written > maximumBytes) throw new IOException("安装包大小不符，请重新下载");
            digest.update(buffer, 0, read);
            destination.write(buffer, 0, read);
            progressListener.onProgress(written);
        }
        if (canceled.getAsBoolean()) throw new IOException("下载已取消");
        if (written != maximumBytes) throw new IOException("下载不完整，请重新下载");
        String actual = toHex(digest.digest());
        if (!actual.equalsIgnoreCase(expectedSha256)) throw new IOException("安装包校验失败，请重新下载");
        destination.flush();
    }

    public static String joinKey(String first, String second) {
        return first + ":" + second;
    }

    public static boolean hasSafeInteger(JSONObject source, String field) {
        Object value = source.opt(field);
        if (!(value instanceof Number) || value instanceof Float || value instanceof Double) return false;
        long number = ((Number) value).longValue();
        return number >= 0 && number <= 9_007_199_254_740_991L;
    }

    public static JSONObject findEpisode(JSONObject metadata, int season, int position) {
        JSONArray seasons = metadata == null ? null : metadata.optJSONArray("roads");
        JSONObject road = seasons == null ? null : seasons.optJSONObject(season);
        JSONArray episodes = road == null ? null : road.optJSONArray("episodes");
        return episodes == null ? null : episodes.optJSONObject(position);
    }

    public static int[] findEpisodePosition(JSONObject metadata, String target) {
        if (!isEpisodeKey(target) || metadata == null) return null;
        JSONArray seasons = metadata.optJSONArray("roads");
        if (seasons == null) return null;
        int[] result = null;
        for (int season = 0; season < seasons.length(); season++) {
            JSONObject road = seasons.optJSONObject(season);
            JSONArray episodes = road == null ? null : road.optJSONArray("episodes");
            if (episodes == null) continue;
            for (int position = 0; position < episodes.length(); position++) {
                JSONObject episode = episodes.optJSONObject(position);
                if (episode != null && target.equals(episode.optString("episodeKey"))) {
                    if (result != null) return null;
                    result = new int[]{season, position};
                }
            }
        }
        return result;
    }

    public static MediaSession createPlayerSession(PlayerActivity activity, ExoPlayer player) {
        Objects.requireNonNull(player);
        Bundle extras = new Bundle();
        Bundle sessionExtras = new Bundle();
        String sessionId = "player-" + UUID.randomUUID();
        DataSourceBitmapLoader bitmapSource = new DataSourceBitmapLoader(activity);
        CacheBitmapLoader bitmapLoader = new CacheBitmapLoader(bitmapSource);
        return new MediaSession.Builder(activity, player).setId(sessionId).setExtras(extras)
                .setSessionExtras(sessionExtras).setBitmapLoader(bitmapLoader).build();
    }

    public static Button createStyledButton(
            BaseActivity activity, String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setSingleLine(false);
        button.setIncludeFontPadding(false);
        button.setMinHeight(dpToPx(activity, 44));
        button.setMinimumHeight(dpToPx(activity, 44));
        button.setMinWidth(dpToPx(activity, 44));
        button.setMinimumWidth(dpToPx(activity, 44));
        button.setStateListAnimator(null);
        button.setBackgroundTintList(null);
        button.setElevation(0);
        styleButton(button, false);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    public static void styleButton(Button button, boolean selected) {
        Context context = button.getContext();
        button.setSelected(selected);
        button.setTextColor(selected ? 0xFFDCEAFF : 0xFFE4E8EF);
        button.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        GradientDrawable base = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                selected ? new int[]{0x42598FD4, 0x283B6298}
                        : new int[]{0x17FFFFFF, 0x08FFFFFF});
        base.setCornerRadius(dpToPx(context, 6));
        base.setStroke(Math.max(1, dpToPx(context, .5f)),
                selected ? 0x996B9EE7 : 0x20FFFFFF);
        RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(0x225B9EF4), base, null);
        button.setBackground(new InsetDrawable(
                ripple, 0, dpToPx(context, 6), 0, dpToPx(context, 6)));
        button.setPadding(dpToPx(context, 8), dpToPx(context, 6),
                dpToPx(context, 8), dpToPx(context, 6));
        String stateDescription = selected ? context.getString(R.string.display_selected) : null;
        ViewCompat.setStateDescription(button, stateDescription);
    }

    public static void styleRippleView(View view) {
        Context context = view.getContext();
        int left = view.getPaddingLeft(), top = view.getPaddingTop();
        int right = view.getPaddingRight(), bottom = view.getPaddingBottom();
        view.setStateListAnimator(null);
        view.setBackgroundTintList(null);
        view.setElevation(0);
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(0xFFFFFFFF);
        mask.setCornerRadius(dpToPx(context, 6));
        RippleDrawable ripple = new RippleDrawable(
                ColorStateList.valueOf(0x2B8DB8F0), null, mask);
        view.setBackground(new InsetDrawable(ripple,
                dpToPx(context, 2), dpToPx(context, 6),
                dpToPx(context, 2), dpToPx(context, 6)));
        view.setPadding(left, top, right, bottom);
    }

    public static void setCardBackground(LinearLayout layout, boolean transparent) {
        if (transparent) {
            layout.setBackground(null);
            layout.setClipToOutline(false);
            return;
        }
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xEB1C222B, 0xF210141B});
        float radius = dpToPx(layout.getContext(), 14);
        background.setCornerRadii(new float[]{
                radius, radius, radius, radius, 0, 0, 0, 0
        });
        layout.setBackground(background);
        layout.setClipToOutline(true);
    }

    public static TextView createSectionLabel(BaseActivity activity, String text) {
        TextView label = createTextView(activity, text, 13, activity.hintColor);
        label.setPadding(activity.dp(4), activity.dp(20), activity.dp(4), activity.dp(10));
        return label;
    }

    public static LinearLayout createCardLayout(BaseActivity activity) {
        LinearLayout layout = activity.createColumn();
        GradientDrawable background = activity.roundedBackground(activity.surfaceColor, 18);
        background.setStroke(activity.dp(1), activity.strokeColor);
        layout.setBackground(background);
        layout.setClipToOutline(true);
        return layout;
    }

    public static LinearLayout createAccountRow(
            BaseActivity activity,
            String iconName,
            String title,
            String subtitle,
            String value,
            Runnable action) {
        LinearLayout row = activity.createRow();
        row.setMinimumHeight(activity.dp(62));
        row.setPadding(activity.dp(16), activity.dp(13), activity.dp(14), activity.dp(13));
        row.setGravity(Gravity.CENTER_VERTICAL);

        ImageView icon = new ImageView(activity);
        icon.setImageDrawable(new IconDrawable(iconName, activity.accentColor));
        icon.setBackground(activity.roundedBackground(activity.selectedColor, 11));
        icon.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8));
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                activity.dp(36), activity.dp(36));
        iconParams.rightMargin = activity.dp(12);
        row.addView(icon, iconParams);

        LinearLayout texts = activity.createColumn();
        TextView titleView = createTextView(activity, title, 15, activity.textColor);
        texts.addView(titleView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView subtitleView = createTextView(activity, subtitle, 12, activity.hintColor);
            subtitleView.setPadding(0, activity.dp(4), 0, 0);
            subtitleView.setLineSpacing(activity.dp(2), 1);
            texts.addView(subtitleView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (action != null) subtitleView.setOnClickListener(view -> row.performClick());
        }
        row.addView(texts, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView valueView = createTextView(activity, value == null ? "" : value, 12, activity.hintColor);
        valueView.setTag("account-row-value");
        valueView.setMaxWidth(activity.dp(90));
        valueView.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        valueView.setPadding(activity.dp(8), 0, activity.dp(4), 0);
        valueView.setVisibility(value == null || value.isEmpty() ? View.GONE : View.VISIBLE);
        row.addView(valueView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (action != null) {
            ImageView chevron = new ImageView(activity);
            chevron.setImageDrawable(new IconDrawable("chevron", activity.hintColor));
            chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(
                    activity.dp(16), activity.dp(20));
            chevronParams.leftMargin = activity.dp(5);
            row.addView(chevron, chevronParams);
            row.setClickable(true);
            row.setFocusable(true);
            row.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(0x224B91E8), null, null));
            row.setOnClickListener(view -> action.run());
            titleView.setOnClickListener(view -> row.performClick());
            texts.setOnClickListener(view -> row.performClick());
            icon.setOnClickListener(view -> row.performClick());
            valueView.setOnClickListener(view -> row.performClick());
            chevron.setOnClickListener(view -> row.performClick());
        }
        row.setContentDescription(title + (subtitle == null || subtitle.isEmpty()
                ? "" : "，" + subtitle));
        return row;
    }

    public static void updateAccountValue(View row, String value) {
        TextView valueView = row.findViewWithTag("account-row-value");
        if (valueView != null) {
            valueView.setText(value == null ? "" : value);
            valueView.setVisibility(
                    value == null || value.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    public static LinearLayout createTopBar(
            BaseActivity activity, String title, Runnable back) {
        LinearLayout bar = activity.createRow();
        bar.setPadding(activity.dp(12), activity.dp(6), activity.dp(16), activity.dp(6));
        bar.setMinimumHeight(activity.dp(58));
        bar.addView(activity.createIconButton("back", "返回", back),
                new LinearLayout.LayoutParams(activity.dp(42), activity.dp(42)));
        TextView titleView = createTextView(activity, title, 19, activity.textColor);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setPadding(activity.dp(12), activity.dp(7), 0, activity.dp(7));
        bar.addView(titleView, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return bar;
    }

    public static TextView createTextView(
            BaseActivity activity, String value, int sizeSp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setIncludeFontPadding(true);
        return view;
    }

    public static FrameLayout createAvatar(BaseActivity activity, JSONObject user, int size) {
        FrameLayout avatar = new FrameLayout(activity);
        avatar.setBackground(activity.roundedBackground(activity.selectedColor, size / 2));
        avatar.setClipToOutline(true);
        String display = user == null ? "" : user.optString("display_name", "").trim();
        String first = display.isEmpty()
                ? "" : new String(Character.toChars(display.codePointAt(0)));
        if (first.isEmpty()) {
            ImageView icon = new ImageView(activity);
            icon.setImageDrawable(new IconDrawable("user", activity.accentColor));
            icon.setPadding(activity.dp(size / 4),
                    activity.dp(size / 4), activity.dp(size / 4), activity.dp(size / 4));
            avatar.addView(icon, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            TextView letter = createTextView(activity, first, Math.max(18, size / 3), activity.accentColor);
            letter.setGravity(Gravity.CENTER);
            letter.setTypeface(null, Typeface.BOLD);
            avatar.addView(letter, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        String avatarUrl = user == null ? "" : user.optString("avatar_url", "");
        if (avatarUrl.startsWith("https://")) {
            ImageView remote = new ImageView(activity);
            remote.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatar.addView(remote, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            int pixels = activity.dp(size);
            PosterLoader.load(remote, avatarUrl, pixels, pixels, true);
        }
        avatar.setContentDescription(user == null ? "登录账号" : "个人头像");
        return avatar;
    }

    public static void addDivider(BaseActivity activity, LinearLayout parent) {
        View divider = new View(activity);
        divider.setBackgroundColor(activity.strokeColor);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(1));
        params.leftMargin = activity.dp(62);
        params.rightMargin = activity.dp(16);
        parent.addView(divider, params);
    }

    public static View createSpacer(BaseActivity activity, int heightDp) {
        View spacer = new View(activity);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(1, activity.dp(heightDp)));
        return spacer;
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
