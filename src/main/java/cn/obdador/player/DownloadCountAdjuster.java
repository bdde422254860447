/*
 * Moves the download screen one page back (action 0) or forward (any other action) and reloads it,
 * unless a page load is already running.
 */
package cn.obdador.player;

public final class DownloadCountAdjuster implements Runnable {
    public final DownloadListAdapter holder;
    public final int action;

    public DownloadCountAdjuster(DownloadListAdapter holder, int action) {
        this.action = action;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch(action){
            case 0:
                DownloadActivity activity = this.holder.activity;
                if (!activity.loadingPage) {
                    // The page number never goes below 0, so going back from page 0 reloads page
                    // 0.
                    activity.pageNumber = Math.max(0, activity.pageNumber - 1);
                    activity.loadPage(true);
                }
                return;
            default:
            DownloadActivity target = this.holder.activity;
            if (!target.loadingPage) {
                target.pageNumber = Math.max(0, target.pageNumber + 1);
                target.loadPage(true);
            }
        }
    }
}
