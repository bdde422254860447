/*
 * Mode 0 selects a page by its list position and re-renders the details. Any other mode stores the
 * chosen playback line in the "playback" preferences. It then either updates the line label, or
 * rebuilds the player when streams are already loaded.
 */
package app.download;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import cn.obdador.player.PlayerActivity;

public final class PlayerDialogClickListener implements DialogInterface.OnClickListener {
    private final int mode; private final PlayerActivity activity;
    public PlayerDialogClickListener(PlayerActivity activity, int mode) { this.mode = mode; this.activity = activity; }
    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: activity.pageIndex = which; dialog.dismiss(); activity.renderDetails(); break;
            default:
                dialog.dismiss();
                // List positions and stored values differ: which 1 stores 1 (direct), 2 stores 0
                // (auto) and any other position stores 2 (relay). For example, tapping the third
                // item (which = 2) stores 0.
                activity.lineMode = which == 1 ? 1 : which == 2 ? 0 : 2;
                PlayerUtils.writeNetworkPreference(activity.getSharedPreferences("playback", Context.MODE_PRIVATE), activity.lineMode);
                // With no stream URLs yet, only the label text changes.
                if (activity.streamUrls == null) {
                    TextView lineView = activity.lineView;
                    lineView.setText("线路：" + (activity.lineMode == 1 ? "手机直连" : activity.lineMode == 0 ? "自动（直连优先）" : "服务器中转"));
                } else {
                    // With streams already loaded, state is saved and the player released. A new
                    // player is prepared only if selectLine returns true; otherwise it stays
                    // released.
                    activity.savePlayerState();
                    activity.releasePlayer();
                    activity.resolving = false;
                    if (activity.selectLine()) activity.preparePlayer();
                }
        }
    }
}
