package cn.obdador.player;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * One group of catalog cards that share a group key; the sources set sits beside the ordered
 * items list and holds the sources they came from.
 */
public final class TitleGroup {
    public final ArrayList items = new ArrayList();
    public final HashSet sources = new HashSet();
    public final String key;

    public TitleGroup(String str) {
        this.key = str;
    }
}
