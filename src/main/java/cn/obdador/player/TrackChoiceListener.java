package cn.obdador.player;

import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;

/**
 * An audio or subtitle choice from the track menu. It is ignored once the player has been
 * replaced; otherwise it becomes the stored preference and is applied to the current tracks.
 */
public final class TrackChoiceListener implements IntResultCallback {
    public final PlayerActivity activity;
    public final ExoPlayer player;
    public final ArrayList<TrackInfo> choices;
    public final boolean subtitles;

    public TrackChoiceListener(PlayerActivity activity, ExoPlayer player, ArrayList<TrackInfo> choices, boolean subtitles) {
        this.activity = activity;
        this.player = player;
        this.choices = choices;
        this.subtitles = subtitles;
    }

    @Override
    public final void onResult(int index) {
        if (activity.player != player || index < 0 || index >= choices.size()) return;
        if (subtitles) {
            activity.textPreference = choices.get(index);
        } else {
            activity.audioPreference = choices.get(index);
        }
        activity.applyTrackPreferences(player.getCurrentTracks());
    }
}
