package cn.obdador.player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The film sources of each category, as GET /mp4player/api/sources lists them: category to an
 * ordered map of source id to the source's JSON. A source lists the filter keys it supports in
 * catalogFilters and its orders in catalogOrders; catalog false marks one that can only be
 * searched.
 */
public final class SourceRegistry {
    public final Map<String, LinkedHashMap<String, JSONObject>> sourcesByCategory = new HashMap<>();

    /** An empty registry, used before the first answer. */
    public static SourceRegistry empty() {
        return new SourceRegistry();
    }

    /** The source ids of a category, in the server's order. */
    public final String[] sourceIds(String category) {
        LinkedHashMap<String, JSONObject> sources = sourcesByCategory.get(category);
        return sources == null ? new String[0] : sources.keySet().toArray(new String[0]);
    }

    /** A signature of the category's sources; it changes whenever any of them changes. */
    public final String signature(String category) {
        LinkedHashMap<String, JSONObject> sources = sourcesByCategory.get(category);
        return sources == null ? "" : new JSONObject(sources).toString();
    }

    /** Whether the source can be browsed in the catalog, not only searched. */
    public final boolean isBrowsable(String category, String source) {
        LinkedHashMap<String, JSONObject> sources = sourcesByCategory.get(category);
        JSONObject info = sources == null ? null : sources.get(source);
        return info != null && info.optBoolean("catalog", true);
    }

    /** Whether the catalog can be browsed with this source selected; "all" always can. */
    public final boolean canBrowse(String category, String source) {
        return "all".equals(source) || isBrowsable(category, source);
    }

    /**
     * The values of a list field (catalogFilters or catalogOrders) of one source, or for "all"
     * the union over the browsable sources.
     */
    public final List<String> listField(String category, String source, String field) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (String id : sourceIds(category)) {
            if ("all".equals(source) ? !isBrowsable(category, id) : !id.equals(source)) continue;
            JSONArray array = sourcesByCategory.get(category).get(id).optJSONArray(field);
            for (int i = 0; array != null && i < array.length(); i++) {
                String value = array.optString(i).trim();
                if (!value.isEmpty()) values.add(value);
            }
        }
        return new ArrayList<>(values);
    }

    /**
     * Whether a filter applies to the source: an order needs to be empty or one of its orders,
     * any other key one of its filter keys.
     */
    public final boolean supportsFilter(String category, String source, String key, String value) {
        if ("order".equals(key)) return value.isEmpty() || listField(category, source, "catalogOrders").contains(value);
        return listField(category, source, "catalogFilters").contains(key);
    }
}
