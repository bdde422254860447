package cn.obdador.player;

import androidx.recyclerview.widget.FastScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * type 0 watches the catalog list of {@link MainActivity}; other types update the thumbs of a
 * {@link FastScroller}.
 */
public final class MainScrollListener extends RecyclerView.OnScrollListener {

  public final int type;
  public final Object owner;

  public MainScrollListener(Object owner, int type) {
    this.type = type;
    this.owner = owner;
  }

  @Override
  public final void a(RecyclerView recyclerView, int dy) {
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
          recyclerView.post(new androidx.activity.l_2(this, recyclerView, generation, 5));
        }
        break;
      default:
        FastScroller holder = (FastScroller) owner;
        int offX = recyclerView.computeHorizontalScrollOffset();
        int offY = recyclerView.computeVerticalScrollOffset();
        int minLen = holder.a;
        int verticalRange = holder.s.computeVerticalScrollRange();
        int height = holder.r;
        // A thumb is shown only when the content is longer than the view and the view is at least
        // holder.a long.
        holder.t = verticalRange - height > 0 && height >= minLen;
        int horizontalRange = holder.s.computeHorizontalScrollRange();
        int width = holder.q;
        holder.u = horizontalRange - width > 0 && width >= minLen;
        if (!holder.t && !holder.u) {
          // When neither axis scrolls, d(0) is called unless v is already 0.
          if (holder.v != 0) holder.d(0);
          return;
        }
        if (holder.t) {
          float size = height;
          // E.g. height 1000, range 4000 and offset 1000 give a thumb center of (500 + 1000) *
          // 1000 / 4000 = 375 and a length of 250.
          holder.l = (int) ((size / 2.0f + offY) * size / verticalRange);
          holder.k = Math.min(height, height * height / verticalRange);
        }
        if (holder.u) {
          float size = width;
          holder.o = (int) ((size / 2.0f + offX) * size / horizontalRange);
          holder.n = Math.min(width, width * width / horizontalRange);
        }
        if (holder.v == 0 || holder.v == 1) holder.d(1);
        break;
    }
  }
}
