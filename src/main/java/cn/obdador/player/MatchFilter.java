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
     * and source filter. Any other kind returns true when the value's a equals the target's a.
     */
    @Override
    public final boolean test(Object value) {
        switch (this.kind) {
            case 0:
                MainActivity activity = (MainActivity)this.target;
                Map.Entry entry = (Map.Entry)value;
                return !activity.catalogSources.matches(
                        activity.category, activity.resolveSourceFilter(), (String)entry.getKey(), (String)entry.getValue());
            default:
                e4.q_2 cookie = (e4.q_2)this.target;
                return ((e4.q_2)value).a.equals(cookie.a);
        }
   }
}
