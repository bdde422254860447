package app.download;

import android.view.View;

import cn.obdador.player.PlayerActivity;

/**
 * Both modes reset the orientation controller if present, then run afterAction. The default mode
 * also shows the controls afterwards.
 */
public final class PlayerClickListener implements View.OnClickListener {
    private final int mode; private final PlayerActivity activity; private final Runnable afterAction;
    public PlayerClickListener(PlayerActivity activity, Runnable afterAction, int mode) { this.mode = mode; this.activity = activity; this.afterAction = afterAction; }
    @Override public final void onClick(View view) {
        switch (mode) {
            case 0: if (activity.orientationController != null) activity.orientationController.reset(); afterAction.run(); break;
            default: if (activity.orientationController != null) activity.orientationController.reset(); afterAction.run(); activity.showControls();
        }
    }
}
