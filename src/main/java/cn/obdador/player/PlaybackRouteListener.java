/*
 * Handles an index chosen by the user, in one of two modes. Mode 0, from the one-argument
 * constructor, sets pageIndex and re-renders the detail. Mode 1 handles the line menu: index 3
 * opens diagnostics, and any other index becomes a lineType that is saved in the playback
 * preferences. Then either only the route label changes, when no source is loaded, or the player
 * is torn down and playback restarts.
 */
package cn.obdador.player;

import android.content.Context;
import java.lang.ref.WeakReference;

public final class PlaybackRouteListener implements IntResultCallback {
    public final int mode;
    public final PlayerActivity activity;

    public PlaybackRouteListener(PlayerActivity activity) {
        this.mode = 0;
        this.activity = activity;
    }

    @Override
    public final void onResult(int selectedIndex) {
        switch (this.mode) {
            case 0:
                this.activity.pageIndex = selectedIndex;
                this.activity.renderDetail();
                return;
            default:
                PlayerActivity playerActivity = this.activity;
                if (selectedIndex == 3) {
                    playerActivity.showDiagnostics();
                    return;
                }
                // Option 1 is direct (1), option 2 is auto (0), anything else is relay (2).
                int lineType;
                if (selectedIndex == 1) {
                    lineType = 1;
                } else {
                    lineType = 2;
                    if (selectedIndex == 2) {
                        lineType = 0;
                    }
                }
                this.activity.lineType = lineType;
                PlayerAppUtils.saveNetworkPreference(this.activity.getSharedPreferences("playback", Context.MODE_PRIVATE), lineType);
                // No source is loaded yet, so only the label is updated.
                if (this.activity.sourceInfo == null) {
                    int currentLine = this.activity.lineType;
                    this.activity.routeLabel.setText("线路：" + (currentLine == 1 ? "手机直连"
                            : currentLine == 0 ? "自动（直连优先）" : "服务器中转"));
                    return;
                }
                // Playback state is saved before the pending load is cancelled and the player
                // released.
                this.activity.savePlaybackState();
                this.activity.cancelPendingLoad();
                this.activity.releasePlayer();
                // Retry counters, the error kind and the fallback flags are reset so the new line
                // starts without earlier failures.
                this.activity.retryState.left = 0;
                this.activity.retryState.top = 0;
                this.activity.terminalErrorKind = 0;
                this.activity.relayFallbackUsed = false;
                this.activity.needsAddressRefresh = false;
                // Playback restarts only when resolveLineState returns true; otherwise it stays
                // stopped.
                if (this.activity.resolveLineState()) {
                    this.activity.startPlayback();
                    return;
                }
                return;
        }
    }

    /**
     * Constructor for the line menu, which sets mode 1.
     */
    public PlaybackRouteListener(PlayerActivity activity, String[] options) {
        this.mode = 1;
        this.activity = activity;
    }
}
