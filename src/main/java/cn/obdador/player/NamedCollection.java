/*
 * Pairs a fixed name with an item list and a hash set, both created empty for holders to fill.
 */
package cn.obdador.player;

import java.util.ArrayList;
import java.util.HashSet;

public final class NamedCollection
{
    public final String name;
    public final ArrayList items;
    public final HashSet keys;

    public NamedCollection(final String name) {
        this.items = new ArrayList<>();
        this.keys = new HashSet<>();
        this.name = name;
    }
}
