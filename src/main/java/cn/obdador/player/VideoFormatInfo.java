/*
 * Holds a video track's size, bitrate and MIME type, read either from a media3 Format or from a
 * Bundle with the keys width, height, bitrate and mime.
 */
package cn.obdador.player;

import android.os.Bundle;
import androidx.media3.common.Format;

public final class VideoFormatInfo {
    public final int width;
    public final int height;
    public final int bitrate;
    public final String mimeType;

    public VideoFormatInfo(Format f) {
        this.width = f.width;
        this.height = f.height;
        this.bitrate = f.bitrate;
        String m = f.sampleMimeType;
        this.mimeType = m != null ? m : "";
    }

    public VideoFormatInfo(Bundle b) {
        // Missing keys give -1, matching Format.NO_VALUE, and an empty MIME string, the same value
        // a null sampleMimeType produces.
        this.width = b.getInt("width", -1);
        this.height = b.getInt("height", -1);
        this.bitrate = b.getInt("bitrate", -1);
        this.mimeType = b.getString("mime", "");
    }
}
