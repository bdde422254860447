/*
 * Opens a single-choice dialog of episode ranges in groups of 60, with the current page
 * pre-checked. The choice is handled by PlayerDialogClickListener.
 */
package app.download;

import android.app.AlertDialog;
import android.view.View;

import cn.obdador.player.PlayerActivity;

public final class EpisodeGroupClickListener implements View.OnClickListener {
    public final PlayerActivity activity;
    public final int groupCount, episodeCount;

    public EpisodeGroupClickListener(PlayerActivity activity, int groupCount, int episodeCount) {
        this.activity = activity;
        this.groupCount = groupCount;
        this.episodeCount = episodeCount;
    }

    @Override
    public final void onClick(View view) {
        String[] labels = new String[groupCount];
        for (int index = 0; index < groupCount; index++) {
            // Ranges are 1-based and the last one stops at episodeCount. For example, 130 episodes
            // in 3 groups give 1–60, 61–120 and 121–130.
            labels[index] = (index * 60 + 1) + "–" + Math.min(episodeCount, (index + 1) * 60);
        }
        new AlertDialog.Builder(activity).setTitle(activity.reverseOrder ? "选集分组（倒序）" : "选集分组").setSingleChoiceItems(labels, activity.pageIndex, new PlayerDialogClickListener(activity, 0)).show();
    }
}
