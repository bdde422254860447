package cn.obdador.player;

import android.view.View;

/** Re-lays out an overlay or re-applies window insets when a view's bounds change. */
public final class LayoutChangeListener2 implements View.OnLayoutChangeListener {
  public final int type;
  public final Object target;

  public LayoutChangeListener2(Object target, int type) {
    this.type = type;
    this.target = target;
  }

  @Override
  public final void onLayoutChange(View v, int left, int top, int right, int bottom,
      int oldLeft, int oldTop, int oldRight, int oldBottom) {
    // Type 0 casts target to QuickOverlay and any other value casts it to WindowInsetsApplier; a
    // mismatched target throws ClassCastException.
    switch (type) {
      case 0:
        QuickOverlay overlay = (QuickOverlay) target;
        if (overlay.dismissed)
          return;
        // Only a real bounds change requests layout, so the relayout it causes does not trigger
        // itself again with unchanged bounds.
        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom)
          overlay.requestLayout();
        break;
      default:
        WindowInsetsApplier applier = (WindowInsetsApplier) target;
        // Insets are applied again only after some have been recorded.
        if (applier.insetsCompat != null && (left != oldLeft || top != oldTop || right != oldRight
            || bottom != oldBottom))
          applier.applyWindowInsets(v, applier.insetsCompat);
        break;
    }
  }
}
