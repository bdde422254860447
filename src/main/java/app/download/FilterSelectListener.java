/*
 * Spinner listener that keeps a request parameter map in step with the selected filter option for
 * one key.
 */
package app.download;

import android.view.View;
import android.widget.AdapterView;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FilterSelectListener implements AdapterView.OnItemSelectedListener {
    public final LinkedHashMap params;
    public final String key;
    public final String[] values;

    public FilterSelectListener(LinkedHashMap request, String key, String[] values) {
        this.params = request;
        this.key = key;
        this.values = values;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        String filter = key;
        Map request = params;
        // Position 0 stands for no filter, so the key is removed rather than stored. Any other
        // position stores values[position], so values must be indexed in the same order as the
        // spinner items.
        if (position == 0) request.remove(filter);
        else request.put(filter, values[position]);
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
}
