package cn.obdador.player;

import java.util.ArrayList;

public final class DownloadPageCallback implements LoadCallback {
    public final DownloadActivity activity;
    public final int page;
    public final boolean reload;

    public DownloadPageCallback(DownloadActivity activity, int page, boolean reload) {
        this.activity = activity;
        this.page = page;
        this.reload = reload;
    }

    @Override
    public final void onResult(Object resultObject, String error) {
        PagedResult result = (PagedResult) resultObject;
        DownloadActivity activity = this.activity;
        ArrayList rebindTargetList = activity.downloads;
        // Stale results are dropped: the activity went inactive, its view is gone, or another page
        // was requested since.
        if (activity.active && activity.isViewAlive() && this.page == activity.requestedPage) {
            activity.pendingTask = null;
            activity.loading = false;
            if (error != null) {
                activity.statusText.setText(error);
                // 0 is View.VISIBLE. The current list is left as it was.
                activity.errorView.setVisibility(0);
            } else {
                activity.pageIndex = result.page;
                activity.totalCount = result.total;
                rebindTargetList.clear();
                rebindTargetList.addAll(result.items);
                // Selection is cleared because the selected rows may not exist on the new page.
                activity.selectedKeys.clear();
                activity.selectedItems.clear();
                activity.adapter.observable.notifyChanged();
                // 40 items per page and at least one page; total 81 gives (81+39)/40 = 3 pages.
                // pageIndex is zero-based.
                activity.statusText.setText(activity.totalCount == 0 ? "暂无下载" : "本机下载 · 共 " + activity.totalCount + " 项 · 第 " + (activity.pageIndex + 1) + " / " + Math.max(1, (activity.totalCount + 39) / 40) + " 页");
                if (this.reload) activity.listView.scrollToTop();
                activity.updateControls();
                if (activity.selectionMode) activity.updateSelection();
            }
        }
    }
}
