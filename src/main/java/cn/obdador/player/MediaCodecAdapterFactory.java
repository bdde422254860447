/*
 * Creates MediaCodec adapters for the player. It uses an asynchronous adapter on newer Android
 * versions or on one kind of TV device, and a synchronous one elsewhere. It also reports which
 * image MIME types can be decoded, as renderer capability flags. buildSignature hashes the
 * signed-in user and the media API cookies from the app's ApiClient and returns the hash with a
 * user id. The capability check and adapter creation depend only on their arguments, the context
 * and the platform version.
 */
package cn.obdador.player;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

import android.util.Pair;

import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.mediacodec.DefaultMediaCodecAdapterFactory;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.SynchronousMediaCodecAdapter;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public final class MediaCodecAdapterFactory implements MediaCodecAdapter.Factory {
    public final Context context;

    public MediaCodecAdapterFactory(Context context) {
        this.context = context;
    }

    /**
     * Format support follows Media3's values: 0 means the format is not an image, 1 means an image
     * type this device cannot decode, and 4 means handled. The other capability fields stay 0.
     */
    public static int getFormatSupport(Format mediaFormat) {
        String mimeType = mediaFormat.sampleMimeType;
        if (mimeType == null || !MimeTypes.isImage(mimeType)) {
            return RendererCapabilities.create(0, 0, 0, 0);
        }
        String imageType = mediaFormat.sampleMimeType;
        // kind stays -1 for any other image type, which falls through to the unsupported-subtype
        // result of 1.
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
                return RendererCapabilities.create(4, 0, 0, 0);
            // AVIF decodes from API 34 and HEIC/HEIF from API 26. Older versions break out to the
            // result of 1.
            case 4:
                if (Build.VERSION.SDK_INT >= 34) {
                    return RendererCapabilities.create(4, 0, 0, 0);
                }
                break;
            case 5:
            case 6:
                if (Build.VERSION.SDK_INT >= 26) {
                    return RendererCapabilities.create(4, 0, 0, 0);
                }
                break;
            default:
                break;
        }
        return RendererCapabilities.create(1, 0, 0, 0);
    }

    /** Signs the user id together with the sorted cookies sent to the media API. */
    public Pair<String, String> buildSignature() {
        String uidPart;
        DuskApp app = (DuskApp) this.context.getApplicationContext();
        ApiClient client = app.database();

        JSONObject profile = client.profile;
        if (profile != null) {
            // The uid falls back from id to public_id, then email, then "unknown". A missing
            // profile gives "guest".
            uidPart = profile.optString("id", profile.optString("public_id", profile.optString("email", "unknown")));
        } else {
            uidPart = "guest";
        }

        ArrayList<String> parts = new ArrayList<>();
        CookieJar session = client.session;
        HttpUrl mediaUrl = HttpUrl.get("https://media-service.example/mp4player/api/media");
        // Only the cookies the jar would send to the media URL are included.
        java.util.List cookies = session.loadForRequest(mediaUrl);
        for (int index = 0; index < cookies.size(); index++) {
            Cookie cookie = (Cookie) cookies.get(index);
            parts.add(cookie.name() + "=" + cookie.value());
        }
        // Sorting makes the signature independent of the order in which the jar returns cookies.
        Collections.sort(parts);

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
        // The hashed text is the uid and a newline, then name=value pairs joined by newlines. For
        // example, uid 42 with cookies b=2 and a=1 hashes "42\na=1\nb=2", and with no cookies it
        // hashes "42\n".
        String signature = NetUtils.sha256Hex(count.append(cookiePart).toString());
        // The config's userId comes from JsonStore, not from the uid part that was hashed.
        String userId = JsonStore.resolveUserId(client);

        return new Pair<>(signature, userId);
    }

    @Override
    public MediaCodecAdapter createAdapter(MediaCodecAdapter.Configuration configuration) throws IOException {
        // Async is used on API 31 and up, or from API 28 on devices that report a particular
        // TV-screen system feature. The null context check only guards that feature query.
        if (Build.VERSION.SDK_INT >= 31 || (this.context != null && Build.VERSION.SDK_INT >= 28 && this.context.getPackageManager().hasSystemFeature("com.amazon.hardware.tv_screen"))) {
            int trackType = MimeTypes.getTrackType(configuration.format.sampleMimeType);
            Log.i("DMCodecAdapterFactory", "Creating an asynchronous MediaCodec adapter for track type " + Util.getTrackTypeString(trackType));
            DefaultMediaCodecAdapterFactory adapterFactory = new DefaultMediaCodecAdapterFactory(context).forceEnableAsynchronous();
            return adapterFactory.createAdapter(configuration);
        }
        // All other devices get a synchronous adapter.
        return new SynchronousMediaCodecAdapter.Factory().createAdapter(configuration);
    }
}
