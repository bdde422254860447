package cn.obdador.player;

/**
 * The player screen and the overlay token and request generation a display-settings overlay was
 * opened under; the player acts on the overlay's changes only while both are still current.
 */
public final class DisplayRequest {
    public final PlayerActivity activity;
    public final int token;
    public final int generation;

    public DisplayRequest(PlayerActivity activity, int token, int generation) {
        this.activity = activity;
        this.token = token;
        this.generation = generation;
    }
}
