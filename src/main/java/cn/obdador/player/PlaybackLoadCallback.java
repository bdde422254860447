/*
 * Receives the result of looking up an existing download for a chosen episode and decides whether
 * to start resolving it. Results for a position that is no longer the activity's current request
 * are dropped. An error is shown as status. An existing download stops the flow with a toast
 * unless forceFlag is set. Otherwise it requests the detail endpoint (category "anime", through
 * MediaLibraryCallback) or the playback endpoint, and both paths end in a MediaInfoCallback that
 * carries autoPlay and the item.
 */
package cn.obdador.player;

import org.json.JSONObject;

public final class PlaybackLoadCallback implements LoadCallback {
    public final DownloadActivity activity;
    public final int position;
    public final boolean forceFlag;
    public final JSONObject item;
    public final boolean autoPlay;

    public PlaybackLoadCallback(DownloadActivity activity, int position, boolean forceFlag, JSONObject item, boolean autoPlay) {
        this.activity = activity;
        this.position = position;
        this.forceFlag = forceFlag;
        this.item = item;
        this.autoPlay = autoPlay;
    }

    @Override
    public final void onResult(Object value, String error) {
        androidx.media3.exoplayer.offline.Download existing = (androidx.media3.exoplayer.offline.Download) value;
        DownloadActivity activity = this.activity;
        // This check comes before findTask is cleared, so a stale callback cannot wipe the task of
        // a newer request.
        if (!activity.isCurrentRequest(position)) return;
        activity.findTask = null;
        if (error != null) {
            activity.showStatus(error, false);
            return;
        }
        if (existing != null && !forceFlag) {
            activity.pendingJson = null;
            activity.statusLayout.removeAllViews();
            // State 3 is media3's Download.STATE_COMPLETED. A finished download gets the first
            // message, and a queued or in-progress one gets the second.
            activity.showToast(existing.state == 3 ? "此视频已在本机下载" : "此视频已在下载列表中");
            return;
        }
        JSONObject item = this.item;
        activity.showStatus("正在解析 " + item.optString("episode_name", "视频") + "…", true);
        MediaInfoCallback mediaInfoCallback = new MediaInfoCallback(activity, position, autoPlay, item);
        if ("anime".equals(item.optString("category"))) {
            activity.session.get("/mp4player/api/detail?id=" + ApiClient.urlEncode(item.optString("card_id")), null,
                    new MediaLibraryCallback(activity, position, mediaInfoCallback, item, 3));
        } else {
            // optInt yields 0 when "road" or "episode" is missing. A request without those fields
            // still goes out, with 0 in the query.
            String road = "&road=" + item.optInt("road");
            activity.session.get("/mp4player/api/playback?id=" + ApiClient.urlEncode(item.optString("card_id"))
                    + road + "&episode=" + item.optInt("episode"), null, mediaInfoCallback);
        }
    }
}
