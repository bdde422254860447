package cn.obdador.player;

import java.util.Map;
import java.util.function.Predicate;

public final class MatchFilter implements Predicate {
    public final int kind;
    public final Object target;

    public MatchFilter(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Kind 0 returns true for entries the catalog sources do not match under the current category
     * and source filter. Any other kind returns true when the value's cookie name equals the target's.
     */
    @Override
    public final boolean test(Object value) {
        switch (this.kind) {
            case 0:
                MainActivity activity = (MainActivity)this.target;
                Map.Entry entry = (Map.Entry)value;
                return !activity.catalogSources.supportsFilter(
                        activity.category, activity.resolveSourceFilter(), (String)entry.getKey(), (String)entry.getValue());
            default:
                okhttp3.Cookie cookie = (okhttp3.Cookie)this.target;
                return ((okhttp3.Cookie)value).name().equals(cookie.name());
        }
   }
}
