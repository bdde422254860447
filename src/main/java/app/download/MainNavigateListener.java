/*
 * Saves the scroll position, then applies the value fixed at construction. Mode 0 sets it as the
 * category, clears the query and filters, and falls back to the "all" source when isSourceMissing.
 * Any other mode sets it as the section. Both modes re-render.
 */
package app.download;

import android.view.View;

import cn.obdador.player.MainActivity;

public final class MainNavigateListener implements View.OnClickListener {
    private final int mode; private final MainActivity activity; private final String value;
    public MainNavigateListener(MainActivity activity, String value, int mode) { this.mode = mode; this.activity = activity; this.value = value; }
    @Override public final void onClick(View view) {
        switch (mode) {
            case 0: activity.saveScrollPosition(); activity.category = value; activity.query = ""; activity.filters.clear(); if(activity.isSourceMissing())activity.source="all"; activity.renderContent(); break;
            default: activity.saveScrollPosition(); activity.section = value; activity.renderContent();
        }
    }
}
