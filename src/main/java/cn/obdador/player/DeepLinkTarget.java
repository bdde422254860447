package cn.obdador.player;

/**
 * What a catalog deep link asks for: the category to show and whether it carried open/play
 * parameters, which only the web player understands.
 */
public final class DeepLinkTarget {
    public final String category;
    public final boolean hasPlayback;

    public DeepLinkTarget(String category, boolean hasPlayback) {
        this.category = category;
        this.hasPlayback = hasPlayback;
    }
}
