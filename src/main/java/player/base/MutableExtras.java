/*
 * Builds a new map-backed BasePlayer and copies in all entries of another player's holder, which
 * must be a LinkedHashMap.
 */
package player.base;

import java.util.LinkedHashMap;

public final class MutableExtras extends BasePlayer {

    public MutableExtras(BasePlayer basePlayer) {
        super(0);
        ((LinkedHashMap) this.holder).putAll((LinkedHashMap) basePlayer.holder);
    }
}
