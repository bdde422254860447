package cn.obdador.player;

import androidx.recyclerview.widget.GridLayoutManager;

/** Lets items of view type 1 span the whole row of the catalog grid. */
public final class MainSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    public final MainActivity activity;
    public final GridLayoutManager layoutManager;

    public MainSpanSizeLookup(MainActivity activity, GridLayoutManager layoutManager) {
        this.activity = activity;
        this.layoutManager = layoutManager;
    }

    @Override
    public final int getSpanSize(int position) {
        CatalogAdapter adapter = activity.catalogAdapter;
        // With no adapter yet, or a position past its items, an item takes one span; type 1 items
        // take the full span count.
        if (adapter != null && position < adapter.items.size()
                && adapter.getItemViewType(position) == 1) {
            return layoutManager.getSpanCount();
        }
        return 1;
    }
}
