package app.download;

import android.view.View;

import cn.obdador.player.PlayerActivity;

/**
 * Both modes cancel the pending control gesture, then run afterAction. The default mode also shows
 * the controls afterwards.
 */
public final class PlayerClickListener implements View.OnClickListener {
    private final int mode; private final PlayerActivity activity; private final Runnable afterAction;
    public PlayerClickListener(PlayerActivity activity, Runnable afterAction, int mode) { this.mode = mode; this.activity = activity; this.afterAction = afterAction; }
    @Override public final void onClick(View view) {
        switch (mode) {
            case 0: activity.cancelAutoHide(); afterAction.run(); break;
            default: activity.cancelAutoHide(); afterAction.run(); activity.scheduleHide();
        }
    }
}
