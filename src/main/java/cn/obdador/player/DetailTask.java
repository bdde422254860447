/*
 * Runnable that performs one detail-screen action chosen by its action code. Code 0 offers the
 * current road's episodes for download, 1 and 2 step the episode page back or forward, 3 lets the
 * user pick another playback source, and any other code starts playback. It reads and updates the
 * given DetailActivity's fields and calls its methods directly.
 */
package cn.obdador.player;

import android.app.AlertDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DetailTask implements Runnable {
    public final int action;
    public final DetailActivity activity;

    public DetailTask(DetailActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                    JSONObject card = activity.card;
                    JSONObject detail = activity.detail;
                    int roadIndex = activity.roadIndex;
                    try {
                        // A missing roads or episodes array, or a roadIndex out of range, throws
                        // JSONException and shows the no-downloadable-episodes toast instead of a
                        // dialog.
                        JSONArray episodes = detail.getJSONArray("roads").getJSONObject(roadIndex).getJSONArray("episodes");
                        int count = episodes.length();
                        String[] names = new String[count];
                        for (int i = 0; i < count; i++) {
                            JSONObject episode = episodes.getJSONObject(i);
                            // Unnamed episodes get a 1-based label, so index 0 shows as "第 1 集".
                            names[i] = episode.optString("name", "第 " + (i + 1) + " 集");
                        }
                        new AlertDialog.Builder(activity)
                                .setTitle("选择下载剧集")
                                .setItems(
                                        names,
                                        new DialogClickListener(
                                                activity, card, detail, roadIndex))
                                .setNegativeButton("取消", null)
                                .show();
                    } catch (JSONException e) {
                        activity.showToast("此线路暂无可下载剧集");
                    }
                    break;
                }
            case 1:
                // Only the page number changes here, and buildEpisodeList then rebuilds the list
                // from it.
                activity.episodePage--;
                activity.buildEpisodeList();
                break;
            case 2:
                activity.episodePage++;
                activity.buildEpisodeList();
                break;
            case 3:
                // Nothing happens while a source load is running.
                if (!activity.loadingSource) {
                    ArrayList variantList =
                            new ArrayList(activity.variantMap.values());
                    if (variantList.isEmpty()) {
                        activity.sourcesSearched = false;
                        activity.searchAlternatives();
                    } else {
                        String[] labels = new String[variantList.size()];
                        // checked stays -1, leaving no row selected, when no variant's key matches
                        // the current card; each label has a source line with a current marker,
                        // then the title and, if present, the year.
                        int checked = -1;
                        for (int i = 0; i < variantList.size(); i++) {
                            JSONObject option = (JSONObject) variantList.get(i);
                            boolean current = DetailActivity.keyOf(option).equals(DetailActivity.keyOf(activity.card));
                            if (current) checked = i;
                            String year = option.optString("year");
                            labels[i] = option.optString("source") + (current ? " · 当前" : "") + "\n" + option.optString("title") + (year.isEmpty() ? "" : " · " + year);
                        }
                        new AlertDialog.Builder(activity)
                                .setTitle("选择播放来源").setSingleChoiceItems(labels, checked, new MultiDialogClickListener(activity, variantList, 2))
                                .setNegativeButton("取消", null).show();
                    }
                }
                break;
            default: {
                    // resumeIndices holds road then episode; the road is set and the list rebuilt
                    // before playEpisode so the episode index refers to that road, and with no
                    // resume point playback starts at episode 0.
                    int[] target = activity.resumeIndices;
                    if (target != null) {
                        activity.roadIndex = target[0];
                        activity.buildEpisodeList();
                        activity.playEpisode(target[1]);
                    } else {
                        activity.playEpisode(0);
                    }
                    break;
                }
        }
    }
}
