/*
 * Applies the result of a download-list page request to the download activity. On error it shows
 * the message and the retry button. On success it replaces the task list, refreshes the adapter
 * and the status line, and runs any refresh that was waiting.
 */
package cn.obdador.player;

import android.view.View;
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
        ArrayList rebindTargetList = activity.tasks;
        // Results are dropped unless the activity is visible and active and this callback's page
        // value still equals stopCount, so a reply to an older request cannot overwrite newer
        // state.
        if (activity.visible && activity.isActive() && this.page == activity.stopCount) {
            activity.pageCancel = null;
            activity.loadingPage = false;
            if (error != null) {
                activity.statusText.setText(error);
                // The current list is left as it was.
                activity.retryButton.setVisibility(View.VISIBLE);
            } else {
                activity.pageNumber = result.page;
                activity.totalCount = result.total;
                // The existing list object is emptied and refilled rather than replaced.
                rebindTargetList.clear();
                rebindTargetList.addAll(result.items);
                activity.adapter.notifyDataSetChanged();
                // 40 items per page and at least one page; total 81 gives (81+39)/40 = 3 pages.
                // pageNumber is zero-based.
                activity.statusText.setText(activity.totalCount == 0 ? "暂无下载" : "本机下载 · 共 " + activity.totalCount + " 项 · 第 " + (activity.pageNumber + 1) + " / " + Math.max(1, (activity.totalCount + 39) / 40) + " 页");
                // Only reloads jump back to the top; other results keep the scroll position.
                if (this.reload) activity.taskList.scrollToPosition(0);
                // A reload asked for while this page was loading runs now.
                if (activity.refreshPending) activity.scheduleRefresh();
            }
        }
    }
}
