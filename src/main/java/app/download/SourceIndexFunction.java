/*
 * Maps a source JSON object to the position of its normalized "source" name in
 * TitleUtils.sourceNames. Names not in the array get the array's length, so they rank after every
 * listed name.
 */
package app.download;

import java.util.function.ToIntFunction;

import org.json.JSONObject;

public final class SourceIndexFunction implements ToIntFunction {
    @Override
    public final int applyAsInt(Object obj) {
        String sourceName = TitleUtils.normalizeSource(((JSONObject) obj).optString("source"));
        for (int i = 0; i < TitleUtils.sourceNames.length; i++) {
            if (TitleUtils.sourceNames[i].equals(sourceName)) {
                return i;
            }
        }
        return TitleUtils.sourceNames.length;
    }
}
