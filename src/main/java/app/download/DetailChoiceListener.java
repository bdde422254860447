/*
 * Handles a choice in a list dialog on the detail screen, either switching the episode route or
 * jumping to an episode page, then re-rendering episodes and closing the dialog.
 */
package app.download;

import android.content.DialogInterface;

import cn.obdador.player.DetailActivity;

public final class DetailChoiceListener implements DialogInterface.OnClickListener {
    public final DetailActivity activity;
    public final int mode; // 0 route, other: episode page

    public DetailChoiceListener(DetailActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DetailActivity activity = this.activity;
        switch (mode) {
            case 0:
                // 切换线路后从该线路的第一页开始。
                activity.roadIndex = which;
                activity.episodePage = 0;
                activity.renderEpisodes();
                dialog.dismiss();
                break;
            default:
                // 选择剧集区间后渲染对应页。
                activity.episodePage = which;
                activity.renderEpisodes();
                dialog.dismiss();
                break;
        }
    }
}
