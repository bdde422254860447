package cn.obdador.player;

import android.view.View;

import x2.d1_2;

/**
 * Adds no behaviour; the item view goes straight to the superclass.
 */
public final class HeaderViewHolder extends d1_2 {
  public HeaderViewHolder(View itemView) {
    super(itemView);
  }
}
