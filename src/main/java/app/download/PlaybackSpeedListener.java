/*
 * Applies the speed chosen in a dialog. speeds and labels are parallel arrays indexed by which,
 * and the current pitch is kept. With no player nothing changes, but the dialog still closes.
 */
package app.download;

import android.content.DialogInterface;

import app.media.MediaEngine;
import app.media.PlaybackParams;
import cn.obdador.player.PlayerActivity;

public final class PlaybackSpeedListener implements DialogInterface.OnClickListener {
    private final PlayerActivity activity; private final float[] speeds; private final String[] labels;
    public PlaybackSpeedListener(PlayerActivity activity, float[] speeds, String[] labels) { this.activity = activity; this.speeds = speeds; this.labels = labels; }
    @Override public final void onClick(DialogInterface dialog, int which) {
        MediaEngine player_1=activity.player;
        if (player_1 != null) {
            activity.speed = speeds[which];
            player_1.setPlaybackParams(new PlaybackParams(activity.speed,player_1.getPlaybackParams().pitch));
            // At exactly 1× the button shows the generic label; any other speed shows its own
            // label.
            activity.speedButton.setText(activity.speed==1f?"倍速":labels[which]);
        }
        dialog.dismiss();
    }
}
