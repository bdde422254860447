package cn.obdador.player;

import android.app.AlertDialog;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Detail page clicks: road picker (0), episode group picker (1), and the two retries of the
 * alternative-source search (2 and other).
 */
public final class DetailClickListener implements View.OnClickListener {
  public final int action;
  public final DetailActivity activity;

  public DetailClickListener(DetailActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public final void onClick(View v) {
    switch (action) {
      case 0:
        DetailActivity activity = this.activity;
        // Without a roads array no picker is shown.
        JSONArray roads = activity.detail.optJSONArray("roads");
        if (roads == null)
          return;
        String[] labels = new String[roads.length()];
        for (int i = 0; i < labels.length; i++) {
          JSONObject road = roads.optJSONObject(i);
          JSONArray episodes = road == null ? null : road.optJSONArray("episodes");
          // A missing road or name falls back to a 1-based "线路 n", and a missing episodes array
          // counts as 0 episodes.
          labels[i] = (road == null
              ? "线路 " + (i + 1)
              : road.optString("name", "线路 " + (i + 1))) + " · " + (episodes == null
                  ? 0
                  : episodes.length())
              + " 集 / 版本";
        }
        // The current roadIndex is preselected, and the choice goes to DetailOptionClickListener
        // action 0.
        new AlertDialog.Builder(activity).setTitle("播放线路")
            .setSingleChoiceItems(labels,
                activity.roadIndex,
                new DetailOptionClickListener(activity, 0))
            .show();
        break;
      case 1:
        // Episodes are split into groups of 60; the picker is only offered for two or more.
        DetailActivity detailActivity = this.activity;
        JSONObject detail = detailActivity.detail;
        // A missing detail, roads array, road or episodes array each give total 0, so no picker is
        // shown.
        JSONArray roadArray = detail == null
            ? null
            : detail.optJSONArray("roads");
        JSONObject road = roadArray == null
            ? null
            : roadArray.optJSONObject(detailActivity.roadIndex);
        JSONArray episodes = road == null
            ? null
            : road.optJSONArray("episodes");
        int total = episodes == null
            ? 0
            : episodes.length();
        // Ceiling division: total 121 gives 3 groups, 120 gives 2, 60 gives 1.
        int groups = (total + 59) / 60;
        if (groups < 2)
          return;
        String[] groupLabels = new String[groups];
        for (int i = 0; i < groups; i++)
          groupLabels[i] = detailActivity.rangeLabel(i, total);
        // episodePage is preselected, and the choice goes to DetailOptionClickListener action 1.
        new AlertDialog.Builder(detailActivity).setTitle("选择剧集分组")
            .setSingleChoiceItems(groupLabels,
                detailActivity.episodePage,
                new DetailOptionClickListener(detailActivity, 1))
            .show();
        break;
      case 2:
        DetailActivity retry = this.activity;
        // Action 2 searches again even while a search is running; the other action does so only
        // when searchingSources is false.
        retry.sourcesSearched = false;
        retry.searchAlternatives();
        break;
      default:
        DetailActivity sourceScope = this.activity;
        if (!sourceScope.searchingSources) {
          sourceScope.sourcesSearched = false;
          sourceScope.searchAlternatives();
        }
        break;
    }
  }
}
