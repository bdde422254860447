package cn.obdador.player;

import java.util.function.ToIntFunction;

import org.json.JSONObject;

/**
 * Sort key for video JSON objects: the index of the normalized source in VideoSources.ORDER. A
 * non-JSONObject throws ClassCastException.
 */
public final class SourceIndexFunction implements ToIntFunction {
    // Unknown sources sort after all known ones
    @Override
    public int applyAsInt(Object video) {
        String source = VideoSources.normalize(((JSONObject)video).optString("source"));
        for (int i = 0; i < VideoSources.ORDER.length; ++i) {
            if (VideoSources.ORDER[i].equals(source)) return i;
        }
        return VideoSources.ORDER.length;
    }
}
