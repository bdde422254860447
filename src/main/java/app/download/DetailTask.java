/*
 * Runnable behind several detail-screen actions, selected by mode. These are: stepping the episode
 * page, opening a picker of alternative play sources, playing the first episode, or listing the
 * current route's episodes for download. Page steps and source choices write back into the
 * activity's episodePage, variants and card state. The download chooser reads the roads array of
 * activity.detail and hands the chosen episode to EpisodeDownloadListener.
 */
package app.download;

import android.app.AlertDialog;

import cn.obdador.player.DetailActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Detail episode paging, cross-source switching and the download chooser
public final class DetailTask implements Runnable {
    public final DetailActivity activity;
    public final int mode; // 0 previous page, 1 next page, 2 switch source, 3 play episode 0, other: download chooser

    public DetailTask(DetailActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void run() {
        DetailActivity activity = this.activity;
        switch (mode) {
            case 0:
                // The page moves by one with no bounds check here, and renderEpisodes is called
                // right after so the list matches the new value.
                activity.episodePage--;
                activity.renderEpisodes();
                break;
            case 1:
                activity.episodePage++;
                activity.renderEpisodes();
                break;
            case 2:
                // 正在加载选集时不弹换源面板。
                if (!activity.loadingEpisodes) {
                    // The variant values are copied into a list so the label indices below match
                    // the list that DialogChoiceListener receives.
                    ArrayList<JSONObject> possibleCards = new ArrayList<>(activity.variants.values());
                    if (possibleCards.isEmpty()) {
                        // With no alternatives, variantsLoaded is cleared before
                        // searchAlternatives runs so the search is treated as not yet done.
                        activity.variantsLoaded = false;
                        activity.searchAlternatives(); // 再试一次找其他播放来源
                    } else {
                        String[] labels = new String[possibleCards.size()];
                        // checked stays -1 when no variant matches the current card by variantKey,
                        // so the dialog opens with no item preselected.
                        int checked = -1;
                        for (int i = 0; i < possibleCards.size(); i++) {
                            JSONObject card = possibleCards.get(i);
                            boolean current = DetailActivity.variantKey(card).equals(DetailActivity.variantKey(activity.card));
                            if (current) checked = i;
                            String year = card.optString("year");
                            // Each label is the source with a current-source marker on the first
                            // line, then the title and, if present, the year on the second.
                            labels[i] = card.optString("source") + (current ? " · 当前" : "") + "\n"
                                    + card.optString("title") + (year.isEmpty() ? "" : " · " + year);
                        }
                        new AlertDialog.Builder(activity)
                                .setTitle("选择播放来源")
                                .setSingleChoiceItems(labels, checked,
                                        new DialogChoiceListener(activity, possibleCards, 2))
                                .setNegativeButton("取消", null).show();
                    }
                }
                break;
            case 3:
                activity.playEpisode(0);
                break;
            default:
                JSONObject card = activity.card;
                JSONObject downloadDetail = activity.detail;
                int r = activity.roadIndex;
                try {
                    // getJSONArray and getJSONObject throw when the roads entry at roadIndex or
                    // its episodes array is missing, so such routes go to the toast in the catch.
                    JSONArray episodes = downloadDetail.getJSONArray("roads").getJSONObject(r).getJSONArray("episodes");
                    String[] items = new String[episodes.length()];
                    for (int i = 0; i < items.length; i++) {
                        JSONObject episode = episodes.getJSONObject(i);
                        // An episode without a name gets a numbered label counted from 1, so index
                        // 0 shows as episode 1.
                        items[i] = episode.optString("name", "第 " + (i + 1) + " 集");
                    }
                    new AlertDialog.Builder(activity).setTitle("选择下载剧集")
                            .setItems(items, new EpisodeDownloadListener(activity, card, downloadDetail, r))
                            .setNegativeButton("取消", null).show();
                } catch (JSONException ignored) {
                    activity.showToast("此线路暂无可下载剧集");
                }
                break;
        }
    }
}
