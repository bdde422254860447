/*
 * Sends a click on the player screen to one of two actions: action 0 clears the overlays and any
 * other value opens the line menu.
 */
package cn.obdador.player;

import android.view.View;

public final class PlayerActivityClickListener implements View.OnClickListener {
    public final PlayerActivity activity;
    /**
     * Fixed at construction; only 0 is told apart from other values.
     */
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
                target.clearOverlays();
                return;
            default:
                target.showLineMenu();
                return;
        }
    }
}
