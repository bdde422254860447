package cn.obdador.player;

/**
 * Holds the default TrackKey instance.
 */
public abstract class DefaultInstanceHolder
{
    /**
     * Shared TrackKey built from (0, 0, false).
     */
    public static final TrackKey DEFAULT_INSTANCE = new TrackKey(0, 0, false);
}
