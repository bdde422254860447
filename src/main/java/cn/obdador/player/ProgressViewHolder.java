/*
 * RecyclerView holder for a progress bar, a title view and a title string; the constructor only
 * passes the view up and sets none of the three.
 */
package cn.obdador.player;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class ProgressViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
  public ProgressBar progressBar;
  public TextView titleView;
  public String title;

  public ProgressViewHolder(View view) {
    super(view);
  }
}
