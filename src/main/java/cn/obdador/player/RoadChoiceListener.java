package cn.obdador.player;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A road picked from the player's road menu. A road without episodes is refused; otherwise the
 * same episode number is kept, clamped to the last episode of the new road.
 */
public final class RoadChoiceListener implements IntResultCallback {
    public final PlayerActivity activity;
    public final JSONArray roads;

    public RoadChoiceListener(PlayerActivity activity, JSONArray roads) {
        this.activity = activity;
        this.roads = roads;
    }

    @Override
    public final void onResult(int which) {
        JSONObject road = roads.optJSONObject(which);
        JSONArray episodes = road == null ? null : road.optJSONArray("episodes");
        if (episodes == null || episodes.length() == 0) {
            activity.showToast("此线路暂无剧集");
            return;
        }
        activity.selectEpisode(which, Math.min(activity.episodeIndex, episodes.length() - 1));
    }
}
