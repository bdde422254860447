package cn.obdador.player;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * One listener class serves two buttons. Action 0 clears the player's overlays, and any other
 * action value opens the line menu.
 */
public final class PlayerActivityClickListener implements View.OnClickListener {
    public final PlayerActivity activity;
    public final int action;

    public PlayerActivityClickListener(PlayerActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }


    @Override
    public final void onClick(View v) {
        int action = this.action;
        PlayerActivity target = this.activity;
        switch(action){
            case 0:
                WeakReference reference = PlayerActivity.activityRef;
                target.clearOverlays();
                return;
            default:
                WeakReference reference2 = PlayerActivity.activityRef;
                target.showLineMenu();
                return;
        }
    }
}
