package cn.obdador.player;

import androidx.recyclerview.widget.RecyclerView;

/**
 * type 0 watches the catalog list of {@link MainActivity}.
 */
public final class MainScrollListener extends RecyclerView.OnScrollListener {

  public final int type;
  public final Object owner;

  public MainScrollListener(Object owner, int type) {
    this.type = type;
    this.owner = owner;
  }

  @Override
  public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
    switch (type) {
      case 0:
        MainActivity activity = (MainActivity) owner;
        // Scrolled down to the bottom of the default catalog.
        if (dy > 0
            && !recyclerView.canScrollVertically(1)
            && MainActivity.isDefaultCatalogView(activity)) {
          int generation = activity.generation;
          // Posting runs the work after this scroll callback returns, and the generation read
          // above travels with it.
          recyclerView.post(new androidx.activity.DeferredTask(this, recyclerView, generation, 5));
        }
        break;
    }
  }
}
