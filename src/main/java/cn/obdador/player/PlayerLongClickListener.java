/*
 * Opens the player's diagnostics view when the player is long-pressed.
 */
package cn.obdador.player;

import android.view.View;

public final class PlayerLongClickListener implements View.OnLongClickListener {
    public final PlayerActivity player;

    public PlayerLongClickListener(PlayerActivity player) {
        this.player = player;
    }

    @Override
    public final boolean onLongClick(View view) {
       this.player.showDiagnostics();
       // Returning true consumes the long press.
       return true;
    }
}
