/*
 * Handles one catalog page response for MainActivity. It merges the page's items, updates whether
 * more pages exist, records each page's failed sources in a sorted map and builds the status line
 * from all of this. It then either requests the next page, while the saved target page is still
 * ahead, or restores the saved scroll position once.
 */
package app.download;

import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import c1.DeleteClickListener;
import cn.obdador.player.MainActivity;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CatalogPageCallback implements ResponseCallback {
    public CatalogPageCallback(MainActivity activity, int requestId, int page, String source) { this.activity = activity; this.requestId = requestId; this.page = page; this.source = source; }
    public final MainActivity activity;
    public final int requestId;
    public final int page;
    public final String source;
    @Override public final void onResponse(JSONObject data, String error, int status) {
        MainActivity host = activity; ArrayList shown = host.libraryItems; Set unsupportedSources = host.expandedGroups; TreeMap failedPages = host.sortedFilters;
        // A newer request bumps requestSeq, so responses from superseded requests, or to a closed
        // screen, are dropped before any state changes.
        if (!host.isActive() || requestId != host.requestSeq) return;
        host.loading = false; int p = page;
        // On error the page number is stored in sourceOffset so a tap on the status line can retry
        // from that page.
        if (error != null) { host.pageEnded = true; host.sourceOffset = p; host.statusText.setText("片库 · " + host.sourceLabel() + " · 第 " + p + " 页 · " + error + " · 点此重试"); return; }
        JSONArray items = data.optJSONArray("items"); host.addFilteredItems(items, source); host.groupCatalogItems();
        JSONObject pagination = data.optJSONObject("pagination");
        // Prefers pagination.has_more, then top-level hasMore, then has_more; with none present it
        // guesses from page size, so 30 items gives true and 10 gives false.
        boolean more = pagination != null ? pagination.optBoolean("has_more", items != null && items.length() >= 24) : data.optBoolean("hasMore", data.optBoolean("has_more", items != null && items.length() >= 24));
        // Only the newest page decides hasMore, so retrying an older page cannot overwrite the
        // flag.
        if (p >= host.loadedPage) host.hasMore = more;
        host.loadedPage = Math.max(host.loadedPage, p);
        String label = "片库 · " + host.sourceLabel() + " · " + (shown.isEmpty() ? (host.hasMore ? "本页暂无匹配，点此继续" : "没有符合条件的影片") : "已展示 " + shown.size() + " 部" + (host.hasMore ? " · 下滑加载" : ""));
        JSONArray failures = data.optJSONArray("failures"); ArrayList failedSources = new ArrayList<>();
        if (failures != null) for (int i = 0; i < failures.length(); i++) {
            JSONObject failure = failures.optJSONObject(i); if (failure == null) continue;
            String name = failure.optString("source", "部分来源");
            // Unsupported sources go into a set kept on the activity across pages; other failures
            // count only for this page.
            if (failure.optBoolean("unsupported")) unsupportedSources.add(name); else failedSources.add(name);
        }
        // A partial response with no failure details still marks the page as incomplete under a
        // generic name.
        if (failedSources.isEmpty() && data.optBoolean("partial") && (failures == null || failures.length() == 0)) failedSources.add("部分来源");
        if (failedSources.isEmpty()) failedPages.remove(p); else failedPages.put(p, TextUtils.join("、", failedSources));
        // The smallest failed page drives the retry prompt; for example, with pages 3 and 5 failed
        // it is 3, and it is 0 when none failed.
        host.minFilterKey = failedPages.isEmpty() ? 0 : (Integer) failedPages.firstKey();
        if (host.minFilterKey > 0) label = label + " · " + failedPages.get(host.minFilterKey) + "暂不可用 · 第 " + host.minFilterKey + " 页来源未齐，点此重试";
        if (!unsupportedSources.isEmpty()) label = label + " · " + TextUtils.join("、", unsupportedSources) + "不支持当前筛选";
        // An empty notice leaves the previous selectedTag in place, so the last notice persists.
        String catalogNotice = data.optString("catalogNotice"); if (!catalogNotice.isEmpty()) host.selectedTag = catalogNotice;
        if (!host.selectedTag.isEmpty()) label = label + " · " + host.selectedTag;
        host.statusText.setText(label); host.saveCatalogState(true);
        // Otherwise the target page is cleared, and any saved layout state is used once, posted so
        // it applies after the recycler lays out the new items.
        if (host.catalogPage > host.loadedPage && host.hasMore) host.loadCatalog(false);
        else { host.catalogPage = 0; if (host.catalogLayoutState != null) { Parcelable state = host.catalogLayoutState; host.catalogLayoutState = null; View recycler = host.catalogRecycler; recycler.post(new DeleteClickListener(host, recycler, state, 5)); } }
    }
}
