/*
 * Runnable that either plays an episode or reacts to a failed detail request, depending on mode.
 * The code field means an episode index in mode 0 and an HTTP status in other modes.
 */
package app.download;

import android.content.Intent;

import cn.obdador.player.DetailActivity;
import cn.obdador.player.LoginActivity;

// Detail 回调：0 播放指定剧集；其他情况 401 时跳转登录，否则重新加载详情
public final class DetailErrorHandler implements Runnable {
    public final DetailActivity activity;
    public final int code;
    public final int mode; // 0 play episode, other: handle error code

    public DetailErrorHandler(DetailActivity activity, int code, int mode) {
        this.activity = activity;
        this.code = code;
        this.mode = mode;
    }

    @Override
    public final void run() {
        DetailActivity activity = this.activity;
        switch (mode) {
            case 0:
                // In this mode code is passed to playEpisode as the episode index, not a status.
                activity.playEpisode(code);
                break;
            default:
                int statusCode = code;
                // A 401 status opens the login screen instead of retrying. Any other code, such as
                // 500, reloads the detail.
                if (statusCode == 401) activity.startActivity(new Intent(activity, LoginActivity.class));
                else activity.loadDetail();
                break;
        }
    }
}
