/*
 * Predicate with two uses chosen by mode. Mode 0 tests a filter key/value entry against
 * MainActivity's source repository. The other mode tests a KeyedItem for the same key as the
 * KeyedItem held in context.
 */
package app.download;

import cn.obdador.player.MainActivity;

import java.util.Map;
import java.util.function.Predicate;

import model.KeyedItem;

public final class FilterPredicate implements Predicate {
    public final Object context;
    public final int mode; // 0 filter entries not supported by MainActivity's source, other: items with the same key

    public FilterPredicate(Object context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    @Override
    public final boolean test(Object value) {
        switch (mode) {
            case 0:
                // Here context must be a MainActivity and value a Map.Entry of strings, or the
                // casts throw ClassCastException.
                MainActivity activity = (MainActivity) context;
                Map.Entry<String, String> filters = (Map.Entry<String, String>) value;
                // The result is negated, so the predicate is true for filter pairs the current
                // category and source do not support.
                return !activity.sourceRepo.supportsFilter(activity.category, activity.source, filters.getKey(), filters.getValue());
            default:
                KeyedItem filter = (KeyedItem) context;
                KeyedItem item = (KeyedItem) value;
                // True when the item's key equals the reference item's key; equals is called on
                // the item's key.
                return item.key.equals(filter.key);
        }
    }
}
