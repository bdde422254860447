/*
 * Runnable that performs one DownloadActivity step chosen by kind: resolving the pending task,
 * refreshing space, finishing, approving metering and then refreshing, refreshing local items,
 * opening LoginActivity or loading a page.
 */
package cn.obdador.player;

import android.content.Intent;

public final class DownloadAction implements Runnable {
    public final DownloadActivity activity;
    public final int kind;

    public DownloadAction(DownloadActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        DownloadActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                // Kind 0 and the default kind make the same call and differ only in the final
                // flag: true here, false below.
                activity.resolveTask(activity.pendingJson, activity.replacing, true);
                return;
            case 1:
                activity.refreshSpace();
                return;
            case 2:
                activity.finish();
                return;
            case 3:
                // The approval flag is set before refreshSpace() so that the refresh sees it.
                activity.meterApproved = true;
                activity.refreshSpace();
                return;
            case 4:
                activity.refreshLocal();
                return;
            case 5:
                activity.getClass();
                activity.startActivity(new Intent(activity, LoginActivity.class));
                return;
            case 6:
                activity.loadPage(false);
                return;
            default:
                activity.resolveTask(activity.pendingJson, activity.replacing, false);
                return;
        }
    }
}
