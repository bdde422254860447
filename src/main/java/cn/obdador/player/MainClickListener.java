/*
 * Handles a tap on a section or category entry in MainActivity. Mode 0 switches the section to
 * value, and any other mode makes value the current category and rebuilds the views.
 */
package cn.obdador.player;

import android.view.View;

public final class MainClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final String value;

    public MainClickListener(MainActivity activity, String value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void onClick(View v) {
        switch(mode) {
            case 0:
                activity.switchSection(value);
                break;
            default:
                // Tapping the category that is already current does nothing, so its query, filters
                // and scroll position are kept.
                if (value.equals(activity.category)) {
                    return;
                }
                // The scroll position is saved before the category changes. The query and filters
                // are then cleared, so rebuildViews shows the new category unfiltered.
                activity.saveCatalogScroll();
                activity.category = value;
                activity.query = "";
                activity.filters.clear();
                if (activity.isSourceFilterUnavailable()) {
                    activity.sourceFilter = "all";
                }
                activity.rebuildViews();
                break;
        }
    }
}
