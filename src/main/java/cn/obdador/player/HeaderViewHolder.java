/*
 * Holds a RecyclerView row view, adding no state or binding logic of its own.
 */
package cn.obdador.player;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class HeaderViewHolder extends RecyclerView.ViewHolder {
  public HeaderViewHolder(View itemView) {
    super(itemView);
  }
}
