package cn.obdador.player;

import org.json.JSONObject;

/**
 * One row of the catalog grid: a grouped card, or the footer identified by its state key.
 */
public final class MediaItem {
    public final JSONObject json;
    public final boolean isFooter;
    public final String key;

    public MediaItem(JSONObject json) {
        this.json = json;
        this.isFooter = false;
        String groupKey = json.optString("groupKey");
        this.key = groupKey.isEmpty() ? json.optString("id", json.optString("key")) + "|" + json.optString("source") : groupKey;
    }

    public MediaItem(String footerKey) {
        this.json = null;
        this.isFooter = true;
        this.key = footerKey;
    }
}
