/*
 * Holder for one card: the card layout goes to the x0_2 constructor, and the cover image, title
 * and subtitle views are kept for rebinding.
 */
package app.download;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import r2.x0_2;

public final class CardViewHolder extends x0_2 {
    public final ImageView cover;
    public final TextView title;
    public final TextView subtitle;

    public CardViewHolder(LinearLayout card, ImageView cover, TextView title, TextView subtitle) {
        super(card);
        this.cover = cover;
        this.title = title;
        this.subtitle = subtitle;
    }
}
