/*
 * Binds a host activity, a request generation and a page index so that asynchronous results are
 * applied only while still current. As an IntResultCallback it expects a PlayerActivity and
 * forwards the value to the payload callback. As an ApiCallback it expects a MainActivity and a
 * String request key, and merges one catalog page response into the activity's items, failure
 * records and load state.
 */
package cn.obdador.player;

import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VideoPageCallback implements ApiCallback, OptionSelectListener, IntResultCallback {
    public final int generation;
    public final BaseActivity host;
    public final int kind;
    public final Object payload;
    public final int pageIndex;

    public VideoPageCallback(BaseActivity host, int generation, int pageIndex, Object payload, int kind) {
        this.kind = kind;
        this.host = host;
        this.generation = generation;
        this.pageIndex = pageIndex;
        this.payload = payload;
    }

    @Override
    public void onResult(int value) {
        int kind = this.kind;
        Object payload = this.payload;
        int pageIndex = this.pageIndex;
        int generation = this.generation;
        // Both kind branches do the same thing: they drop the value when isCurrentRequest rejects
        // this generation and page.
        PlayerActivity playerActivity = (PlayerActivity) host;
        switch (kind) {
            case 1: {
                IntResultCallback optionSelectListener = (IntResultCallback) payload;
                if (playerActivity.isCurrentRequest(generation, pageIndex)) {
                    optionSelectListener.onResult(value);
                    return;
                }
                return;
            }
            default: {
                IntResultCallback resultCallback = (IntResultCallback) payload;
                if (playerActivity.isCurrentRequest(generation, pageIndex)) {
                    resultCallback.onResult(value);
                    return;
                }
                return;
            }
        }
    }

    @Override
    public void onResponse(JSONObject response, String error, int code) {
        MainActivity mainActivity = (MainActivity) host;
        String requestKey = (String) payload;
        Set unsupportedSources = mainActivity.seenKeys;
        ArrayList items = mainActivity.displayItems;
        TreeMap failedPages = mainActivity.pageCursors;
        // A response that arrives while the activity is inactive, or for a different generation,
        // is dropped and loading is left untouched.
        if (mainActivity.isActive()) {
            int currentGeneration = mainActivity.generation;
            if (generation == currentGeneration) {
                mainActivity.loading = false;
                int page = pageIndex;
                // On error, paging stops and the failed page number is recorded; the message
                // differs between nothing loaded yet and a later page failing.
                if (error != null) {
                    mainActivity.reachedEnd = true;
                    mainActivity.catalogRevision = page;
                    mainActivity.setLoadState(4, 3, (items.isEmpty() ? "暂时无法加载影片" : "第 " + page + " 页加载失败") + " · " + error + " · 点击重试");
                    mainActivity.saveCatalogState(true);
                    return;
                }
                JSONArray itemArray = response.optJSONArray("items");
                mainActivity.collectItems(itemArray, requestKey);
                mainActivity.groupCatalogItems();
                JSONObject pagination = response.optJSONObject("pagination");
                // pagination.has_more wins, then top-level hasMore, then has_more; with none
                // present, 24 or more items imply more. Example: 24 items and no flags gives true,
                // 23 gives false.
                boolean more = pagination != null ? pagination.optBoolean("has_more", itemArray != null && itemArray.length() >= 24) : response.optBoolean("hasMore", response.optBoolean("has_more", itemArray != null && itemArray.length() >= 24));
                // Only a page at or beyond the furthest loaded one may change hasMore, so fetching
                // an earlier page again leaves that flag alone.
                if (page >= mainActivity.loadedPage) {
                    mainActivity.hasMore = more;
                }
                mainActivity.loadedPage = Math.max(mainActivity.loadedPage, page);
                JSONArray failures = response.optJSONArray("failures");
                ArrayList failedSources = new ArrayList();
                // Unsupported sources go into seenKeys, which persists across pages; other
                // failures count only against this page.
                if (failures != null) {
                    for (int index = 0; index < failures.length(); index++) {
                        JSONObject failure = failures.optJSONObject(index);
                        if (failure != null) {
                            String sourceName = failure.optString("source", "部分来源");
                            if (failure.optBoolean("unsupported")) {
                                unsupportedSources.add(sourceName);
                            } else {
                                failedSources.add(sourceName);
                            }
                        }
                    }
                }
                // A partial response with no failure entries still marks the page failed, under a
                // generic source name.
                if (failedSources.isEmpty() && response.optBoolean("partial") && (failures == null || failures.length() == 0)) {
                    failedSources.add("部分来源");
                }
                // failedPages maps a page number to its joined failing source names; a clean
                // result removes that page's entry.
                if (failedSources.isEmpty()) {
                    failedPages.remove(Integer.valueOf(page));
                } else {
                    failedPages.put(page, TextUtils.join("、", failedSources));
                }
                // TreeMap keeps keys sorted, so the lowest failed page is the one offered for
                // retry: failures on pages 3 and 5 give 3, and none give 0.
                mainActivity.loadedOffset = failedPages.isEmpty() ? 0 : ((Integer) failedPages.firstKey()).intValue();
                String notice = "";
                if (mainActivity.loadedOffset > 0) {
                    notice = ((String) failedPages.get(Integer.valueOf(mainActivity.loadedOffset))) + "暂不可用 · 第 " + mainActivity.loadedOffset + " 页来源未齐，点击重试";
                }
                if (!unsupportedSources.isEmpty()) {
                    notice = notice + (notice.isEmpty() ? "" : " · ") + TextUtils.join("、", unsupportedSources) + "不支持当前筛选";
                }
                String catalogNotice = response.optString("catalogNotice");
                if (!catalogNotice.isEmpty()) {
                    // A non-empty catalogNotice replaces nextCursor; an empty one keeps the
                    // earlier text, which is still appended below.
                    mainActivity.nextCursor = catalogNotice;
                }
                if (!mainActivity.nextCursor.isEmpty()) {
                    notice = notice + (notice.isEmpty() ? "" : " · ") + mainActivity.nextCursor;
                }
                // Order of precedence: an unfinished failed page, then an empty list with more
                // pages, then an empty final list, then a notice over shown items, and last a
                // plain success.
                if (mainActivity.loadedOffset > 0) {
                    mainActivity.setLoadState(5, 4, notice);
                } else if (items.isEmpty() && mainActivity.hasMore) {
                    mainActivity.setLoadState(3, 5, "本页暂无匹配 · 点击继续浏览" + (!notice.isEmpty() ? "\n" + notice : ""));
                } else if (items.isEmpty()) {
                    String emptyMessage = notice.isEmpty() ? "没有符合条件的影片\n调整筛选，或点击重新加载" : notice;
                    mainActivity.setLoadState(3, !notice.isEmpty() ? 1 : 2, emptyMessage);
                } else if (!notice.isEmpty()) {
                    mainActivity.setLoadState(6, 1, notice);
                } else {
                    mainActivity.setLoadState(2, 1, "");
                }
                mainActivity.saveCatalogState(true);
                // While the restore target page lies beyond what is loaded and more pages remain,
                // loading continues through loadCatalogPage and the restore steps below wait.
                if (mainActivity.catalogPage > mainActivity.loadedPage && mainActivity.hasMore) {
                    mainActivity.loadCatalogPage(false);
                    return;
                }
                // Once caught up, catalogPage is cleared and any saved layout state is used once,
                // posted so it runs after the recycler's pending work.
                mainActivity.catalogPage = 0;
                Parcelable layoutState = mainActivity.catalogLayoutState;
                if (layoutState != null) {
                    mainActivity.catalogLayoutState = null;
                    mainActivity.catalogRecycler.post(new ActionRunnable(mainActivity, mainActivity.catalogRecycler, layoutState, 1));
                }
            }
        }
    }
}
