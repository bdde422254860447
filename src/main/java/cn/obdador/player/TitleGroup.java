package cn.obdador.player;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONObject;

/**
 * One group of catalog cards that share a group key, with the sources they came from.
 */
public final class TitleGroup {
    public final String key;
    public final ArrayList<JSONObject> items = new ArrayList<>();
    public final LinkedHashSet<String> sources = new LinkedHashSet<>();

    public TitleGroup(String key) {
        this.key = key;
    }
}
