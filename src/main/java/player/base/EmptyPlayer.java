/*
 * A shared BasePlayer built with kind 0, so its holder is an empty LinkedHashMap.
 */
package player.base;

public final class EmptyPlayer extends BasePlayer {
    public static final EmptyPlayer EMPTY = new EmptyPlayer(0);

    public EmptyPlayer(int kind) {
        super(kind);
    }
}
