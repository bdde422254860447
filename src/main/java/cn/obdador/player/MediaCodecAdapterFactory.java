package cn.obdador.player;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

import codec.CodecAdapter;
import codec.CodecAdapterFactory;
import codec.CodecThreadSupplier;
import http.Cookie;
import http.HttpUrlBuilder;
import http.Request;
import media.MediaFormat;
import media.MimeTypeUtil;
import playback.SupportFlags;
import shared.PlayerBuilderConfig;
import sync.FallbackAdapterFactory;
import util.Logger;
import util.MediaUtil;

/**
 * Codec adapter factory that also decides image-format support and builds the signed player config
 * for the media API.
 */
public final class MediaCodecAdapterFactory implements CodecAdapterFactory {
    public final Context context;

    public MediaCodecAdapterFactory(Context context) {
        this.context = context;
    }

    /**
     * Image MIME types get flag 4 when this platform version can decode them and 1 when it can't;
     * a null or non-image MIME type gets 0.
     */
    public static int getFormatSupport(MediaFormat mediaFormat) {
        String mimeType = mediaFormat.mimeType;
        if (mimeType == null || !MimeTypeUtil.isImage(mimeType)) {
            return SupportFlags.create(0, 0, 0, 0);
        }
        String imageType = mediaFormat.mimeType;
        String deviceInfo = MediaUtil.DEVICE_INFO;
        byte kind = -1;
        switch (imageType) {
            case "image/jpeg":
                kind = 0;
                break;
            case "image/webp":
                kind = 1;
                break;
            case "image/bmp":
                kind = 2;
                break;
            case "image/png":
                kind = 3;
                break;
            case "image/avif":
                kind = 4;
                break;
            case "image/heic":
                kind = 5;
                break;
            case "image/heif":
                kind = 6;
                break;
            default:
                break;
        }
        // Image types are decodable depending on the platform version.
        switch (kind) {
            case 0:
            case 1:
            case 2:
            case 3:
                return SupportFlags.create(4, 0, 0, 0);
            case 4:
                // AVIF needs API 34 or later; below that it falls through to the unsupported
                // result.
                if (Build.VERSION.SDK_INT >= 34) {
                    return SupportFlags.create(4, 0, 0, 0);
                }
                break;
            case 5:
            case 6:
                // HEIC and HEIF need API 26 or later.
                if (Build.VERSION.SDK_INT >= 26) {
                    return SupportFlags.create(4, 0, 0, 0);
                }
                break;
            default:
                break;
        }
        return SupportFlags.create(1, 0, 0, 0);
    }

    /** Signs the user id together with the sorted cookies sent to the media API. */
    public PlayerBuilderConfig buildSignature() {
        String uidPart;
        DuskApp app = (DuskApp) this.context.getApplicationContext();
        ApiClient client = app.getDatabase();

        JSONObject profile = client.profile;
        if (profile != null) {
            uidPart = profile.optString("id", profile.optString("public_id", profile.optString("email", "unknown")));
        } else {
            uidPart = "guest";
        }

        ArrayList<String> parts = new ArrayList<>();
        PlayerBuilderConfig session = client.session;
        HttpUrlBuilder urlBuilder = new HttpUrlBuilder();
        urlBuilder.parse(null, "https://app.example/mp4player/api/media");
        ArrayList cookies = (ArrayList) session.cookiesFor(urlBuilder.build());
        for (int index = 0; index < cookies.size(); index++) {
            Cookie cookie = (Cookie) cookies.get(index);
            parts.add(cookie.name + "=" + cookie.value);
        }
        // Sorting makes the hash independent of the order the cookie store returns cookies in.
        Collections.sort(parts);

        // Hash input is the uid, a newline, then name=value pairs joined by newlines with no
        // trailing one. For example uid "42" with cookies b=2 and a=1 gives "42\na=1\nb=2". With
        // no cookies it is just the uid and a newline.
        StringBuilder count = new StringBuilder();
        count.append(uidPart).append("\n");

        StringBuilder join = new StringBuilder();
        for (int index = 0; index < parts.size(); index++) {
            join.append(parts.get(index));
            if (index < parts.size() - 1) {
                join.append("\n");
            }
        }

        String cookiePart = join.toString();
        String signature = NetUtils.sha256Hex(count.append(cookiePart).toString());
        // The config's userId comes from LibrarySync, not from the uid part that was hashed.
        String userId = LibrarySync.resolveUserId(client);

        PlayerBuilderConfig config = new PlayerBuilderConfig();
        config.signature = signature;
        config.userId = userId;
        return config;
    }

    @Override
    public CodecAdapter createAsyncAdapter(Request configuration) throws IOException {
        // Asynchronous adapters are used on API 31 and up, or on API 28 and up when the device
        // reports the TV-screen system feature. The null check keeps a factory without a context
        // from reaching the package manager. Every other case uses the fallback factory.
        if (Build.VERSION.SDK_INT >= 31 || (this.context != null && Build.VERSION.SDK_INT >= 28 && this.context.getPackageManager().hasSystemFeature("com.amazon.hardware.tv_screen"))) {
            int trackType = MimeTypeUtil.trackTypeOf(((MediaFormat) configuration.format).mimeType);
            Logger.info("DMCodecAdapterFactory", "Creating an asynchronous MediaCodec adapter for track type " + MediaUtil.trackTypeName(trackType));
            PlayerBuilderConfig adapterFactory = new PlayerBuilderConfig(new CodecThreadSupplier(trackType, 0), new CodecThreadSupplier(trackType, 1));
            return adapterFactory.createAsyncAdapter(configuration);
        }
        return new FallbackAdapterFactory(6).createAsyncAdapter(configuration);
    }
}
