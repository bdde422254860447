package app.download;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * A named group. The keys set sits beside the ordered items list, so membership can be tested
 * without scanning the list.
 */
public final class StringGroup {
    public final ArrayList items = new ArrayList();
    public final HashSet keys = new HashSet();
    public final String name;

    public StringGroup(String str) {
        this.name = str;
    }
}
