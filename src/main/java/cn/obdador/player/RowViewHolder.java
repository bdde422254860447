/*
 * Keeps direct references to a list row's icon, title and subtitle views so binding can set them
 * without lookups; the row itself becomes the holder's item view.
 */
package cn.obdador.player;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class RowViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
    public final ImageView icon;
    public final TextView title;
    public final TextView subtitle;

    public RowViewHolder(LinearLayout row, ImageView icon, TextView title, TextView subtitle) {
        super(row);
        this.icon = icon;
        this.title = title;
        this.subtitle = subtitle;
    }
}
