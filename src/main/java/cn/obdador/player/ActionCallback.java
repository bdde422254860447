/*
 * Routes the result of an asynchronous load back to the activity that started it, and the
 * constructor's kind picks one of three handlers. Kind 0 takes a Download and restarts it through
 * OfflineDownloadService. Kind 1 takes a Boolean free-space result and walks a download through
 * space, metered-network and notification-permission gates. Any other kind turns a stored Download
 * into the card, detail and stream fields that PlayerActivity plays from. Each handler first
 * checks requestId against the activity's current request, so a late result is ignored.
 */
package cn.obdador.player;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;

public final class ActionCallback implements LoadCallback {
    /**
     * Selects the handler in onResult; it must match the owner's type, since each branch casts
     * owner to one specific activity subclass.
     */
    public final int kindActionCallback;
    public final BaseActivity owner;
    /**
     * Request number captured when the load began; onResult compares it with the activity's
     * current value to drop stale results.
     */
    public final int requestId;

    public ActionCallback(BaseActivity activity, int requestId, int kind) {
        this.kindActionCallback = kind;
        this.owner = activity;
        this.requestId = requestId;
    }

    @Override
    public final void onResult(Object value, String error) {
        switch (kindActionCallback) {
            case 0: {
                DownloadActivity activity = (DownloadActivity) owner;
                Download item = (Download) value;
                // If the activity stopped after the request, stopCount no longer equals the
                // captured id, and the result is discarded without a toast.
                if (!activity.visible || requestId != activity.stopCount) return;
                if (error != null) {
                    activity.showToast(error);
                    return;
                }
                if (item == null) return;
                try {
                    Context context = activity.downloader.appContext;
                    DownloadRequest request = item.request;
                    String id = request.id;
                    // A download in state 4 is submitted again with its original request, while
                    // any other state only has its stop reason cleared; both paths then resume all
                    // downloads.
                    if (item.state == 4) {
                        DownloadService.sendAddDownload(context, OfflineDownloadService.class, request, true);
                    } else {
                        DownloadService.sendSetStopReason(context, OfflineDownloadService.class, id, Download.STOP_REASON_NONE, true);
                    }
                    // The trailing true asks DownloadService to start in the foreground; that
                    // start can throw while the app is in the background, which the catch turns
                    // into a toast.
                    DownloadService.sendResumeDownloads(context, OfflineDownloadService.class, true);
                } catch (RuntimeException ignored) {
                    activity.showToast("操作暂时未完成，请保持 App 在前台后重试");
                }
                return;
            }
            case 1: {
                DownloadActivity activity = (DownloadActivity) owner;
                Boolean hasSpace = (Boolean) value;
                // Cleared before the staleness check, so a finished task is never left recorded
                // even when its result is discarded.
                activity.spaceTask = null;
                if (!activity.isCurrentRequest(requestId) || !activity.visible) return;
                if (error != null) {
                    activity.showStatus(error, false);
                    return;
                }
                // A null result counts as not enough space, because only Boolean.TRUE passes.
                if (!Boolean.TRUE.equals(hasSpace)) {
                    activity.showStatus("存储空间不足，请至少保留 100 MB 空闲空间后重试。",
                            false);
                    return;
                }
                // Once the user has approved metered use, the network check is skipped; otherwise
                // a metered active network stops here and hands the choice to confirmMetered.
                if (!activity.meterApproved) {
                    ConnectivityManager manager =
                            activity.getSystemService(ConnectivityManager.class);
                    if (manager != null
                            && manager.isActiveNetworkMetered()) {
                        activity.confirmMetered(
                                new DownloadAction(activity, 3));
                        return;
                    }
                }
                // POST_NOTIFICATIONS is a runtime permission only from API 33; awaitingPermission
                // is set before the request, and this path returns without calling
                // requestSpaceCheck.
                if (Build.VERSION.SDK_INT >= 33
                        && activity.checkSelfPermission(
                                Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    activity.awaitingPermission = true;
                    activity.requestPermissions(new String[]{
                            Manifest.permission.POST_NOTIFICATIONS}, 240);
                    return;
                }
                // Reached only when the space, network and permission checks all pass.
                activity.requestSpaceCheck();
                return;
            }
            default: {
                PlayerActivity activity = (PlayerActivity) owner;
                Download item = (Download) value;
                PlaybackMetrics2 stats = activity.playbackStats;
                // Results are dropped when the activity is inactive or not started, the generation
                // is stale, or the account is invalid. loadToken is cleared only after these
                // checks pass.
                if (!activity.isActive() || !activity.started || requestId != activity.requestGeneration
                        || !activity.checkAccountValid()) {
                    return;
                }
                activity.loadToken = null;
                if (error != null) {
                    stats.recordError(10, 0, 0);
                    activity.showErrorState(10);
                    return;
                }
                // Only a download in state 3 is played; a missing item or any other state records
                // error 8 and shows the error view.
                if (item == null || item.state != 3) {
                    stats.recordError(8, 0, 0);
                    activity.showErrorState(8);
                    return;
                }
                DownloadRequest req = item.request;
                activity.offlineItem = item;
                // Metadata comes from the JSON stored with the request; missing keys fall back to
                // the optString defaults or to empty strings.
                JSONObject data = DownloadHelper.parseJson(req);
                activity.title = data.optString("title", "离线视频");
                activity.card = ApiClient.jsonOf(new String[]{
                        "id", data.optString("card_id"),
                        "key", data.optString("film_key"),
                        "title", activity.title,
                        "source", data.optString("source"),
                        "category", data.optString("category")});
                try {
                    // Builds a detail with one road holding one episode, so the zero road and
                    // episode indexes below always select this single offline entry; if put
                    // throws, detail keeps its previous value.
                    activity.detail = new JSONObject().put("roads",
                            new JSONArray().put(new JSONObject()
                                    .put("name", data.optString("road_name", "离线视频"))
                                    .put("episodes", new JSONArray().put(ApiClient.jsonOf(new String[]{
                                            "name", data.optString("episode_name")})))));
                } catch (JSONException ignored) {
                }
                activity.roadIndex = 0;
                activity.episodeIndex = 0;
                activity.streamType = data.optString("format");
                // Playback uses the download's own URI.
                activity.resolvedUrl = req.uri.toString();
                activity.offlineFailed = false;
                // Detail and route label are refreshed first, and startPlayback runs last, after
                // every field above is assigned.
                activity.renderDetail();
                activity.updateRouteLabel();
                activity.startPlayback();
            }
        }
    }
}
