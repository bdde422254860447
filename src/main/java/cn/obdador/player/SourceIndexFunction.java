package cn.obdador.player;

import java.util.function.ToIntFunction;

import org.json.JSONObject;

/**
 * Sort key for video JSON objects: the index of the normalized source in VideoTitleParser.SOURCE_NAMES. A
 * non-JSONObject throws ClassCastException.
 */
public final class SourceIndexFunction implements ToIntFunction {
    // Unknown sources sort after all known ones
    @Override
    public int applyAsInt(Object video) {
        String source = VideoTitleParser.normalizeSource(((JSONObject)video).optString("source"));
        for (int i = 0; i < VideoTitleParser.SOURCE_NAMES.length; ++i) {
            if (VideoTitleParser.SOURCE_NAMES[i].equals(source)) return i;
        }
        return VideoTitleParser.SOURCE_NAMES.length;
    }
}
