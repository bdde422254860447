package cn.obdador.player;

import android.os.SystemClock;

import org.json.JSONObject;

import support.AddressChecks;
import tasks.DownloadLookup;

/**
 * Answers for one load of the player screen: the server's playback answer (playback, resolve or
 * playlist-playback) and the offline store becoming ready. Both are dropped once the screen has
 * started another load, stopped, or changed account.
 */
public final class PlayerCallback implements ApiCallback, ResultListener {
    public final PlayerActivity activity;
    public final int generation;

    public PlayerCallback(PlayerActivity activity, int generation) {
        this.activity = activity;
        this.generation = generation;
    }

    public final boolean isCurrent() {
        return activity.isActive() && activity.started && generation == activity.requestGeneration
                && activity.checkAccountValid();
    }

    @Override
    public final void onResponse(JSONObject json, String error, int status) {
        PlayerActivity player = activity;
        if (!isCurrent()) return;
        PlaybackMetrics2 stats = player.playbackStats;
        stats.resolveMs = Math.max(0L, SystemClock.elapsedRealtime() - stats.resolveStartedAt);
        if (error != null) {
            int category = ViewPosition.toErrorCategory(status, player.session.profile != null);
            stats.recordError(category, status, 0);
            // A network failure fetches the address again after 1 s and then 3 s.
            if (category == 1 && player.retryWithBackoff(true)) return;
            player.showStatus(error.concat("\n可重试或更换来源"), false, true);
            if (status == 401) player.showToast("登录已过期，请返回登录");
            return;
        }
        if (!"native".equals(json.optString("mode"))) {
            player.showStatus(json.optString("message", "此来源暂不支持直接播放，请更换来源"), false, true);
            return;
        }
        AddressChecks addresses = AddressChecks.fromResponse(json);
        if (addresses.first == null) {
            player.showStatus("片源返回了不支持的地址，请更换来源", false, true);
            return;
        }
        player.sourceInfo = addresses;
        player.streamType = json.optString("format");
        player.needsAddressRefresh = false;
        if (player.resolveLineState()) player.startPlayback();
    }

    /** The offline store is ready: the download is looked up on the worker, then played. */
    @Override
    public final void onResult(DownloadHelper helper, String error) {
        PlayerActivity player = activity;
        if (!isCurrent()) return;
        if (error != null) {
            player.playbackStats.recordError(10, 0, 0);
            player.showErrorState(10);
            return;
        }
        player.offlineStore = helper;
        player.loadToken = TaskExecutor.submit("find", new DownloadLookup(helper, player.offlineId, 3),
                new ActionCallback(player, generation, 2));
    }
}
