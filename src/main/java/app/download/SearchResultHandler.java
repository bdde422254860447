/*
 * Handles the response from one source of a multi-source search. Every handler of the same search
 * shares the results map, the failures map and a one-element pending counter. Each response
 * therefore rebuilds the full list from everything received so far, in the fixed source order. The
 * last response sets the final load state.
 */
package app.download;

import android.text.TextUtils;

import cn.obdador.player.ApiCallback;
import cn.obdador.player.MainActivity;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SearchResultHandler implements ApiCallback {
    public SearchResultHandler(MainActivity activity, int requestId, HashMap results, String source, LinkedHashMap failures, int[] pending, String[] order, String query) { this.query = query; this.failures = failures; this.sources = order; this.requestId = requestId; this.pending = pending; this.results = results; this.activity = activity; this.source = source; }
    public final String query;
    public final LinkedHashMap failures;
    public final String[] sources;
    public final int requestId;
    public final int[] pending;
    public final HashMap results;
    public final MainActivity activity;
    public final String source;
    @Override public final void onResponse(JSONObject data, String error, int status) {
        MainActivity activity = this.activity;
        // A new search changes generation, so late responses from an old search are dropped.
        if (!activity.isActive() || requestId != activity.generation) return;
        // A missing items array is stored as an empty array, so the source still counts as
        // succeeded.
        if (error == null) { JSONArray array = data.optJSONArray("items"); results.put(source, array == null ? new JSONArray() : array); }
        else failures.put(source, error);
        // The single-element array lets all handlers of one search share and decrement the same
        // count.
        pending[0]--;
        // The list is rebuilt from scratch, so items follow the sources order rather than arrival
        // order.
        activity.rawItems.clear();
        for (String key : sources) {
            JSONArray items = (JSONArray) results.get(key);
            if (items != null) activity.collectItems(items, key);
        }
        activity.groupCatalogItems();
        String label = "搜索“" + query + "” · " + (activity.sourceFilter.equals("all") ? "全部来源" : activity.sourceFilter) + " · " + activity.displayItems.size() + " 部";
        if (pending[0] > 0) activity.setLoadState(activity.displayItems.isEmpty() ? 1 : 6, 1, label + " · " + pending[0] + " 个来源加载中" + (failures.isEmpty() ? "" : " · " + failures.size() + " 个来源失败"));
        else {
            activity.loading = false; activity.hasMore = false;
            // If every source failed, the state lists all failed sources and offers a retry.
            if (results.isEmpty()) activity.setLoadState(4, 2, "搜索失败 · " + TextUtils.join("、", failures.keySet()) + " · 点此重试");
            else activity.setLoadState(activity.displayItems.isEmpty() ? 3 : 6, failures.isEmpty() ? 1 : 2, label + (failures.isEmpty() ? "" : " · " + TextUtils.join("、", failures.keySet()) + "暂不可用，点此重试"));
        }
        // Passes true only once no sources are still pending.
        activity.saveCatalogState(pending[0] == 0);
    }
}
