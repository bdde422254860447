/*
 * Card adapter over the activity's libraryItems list of JSON objects, which is read live on each
 * call. a() reports the list size, c() builds one card of cover, title and meta text and wraps it
 * in a CardViewHolder, and b() fills that holder from the item at a position.
 */
package app.download;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.obdador.player.MainActivity;

import org.json.JSONObject;

import r2.x0_2;
import r2.y_2;

public final class VideoCardAdapter extends y_2 {
    public final MainActivity activity;

    public VideoCardAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int a() {
        return activity.libraryItems.size();
    }

    @Override
    public final x0_2 c(ViewGroup parent) {
        MainActivity activity = this.activity;
        LinearLayout card = activity.createColumn();
        card.setPadding(activity.dp(7f), activity.dp(7f), activity.dp(7f), activity.dp(12f));
        ImageView coverView = new ImageView(activity);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverView.setBackground(activity.roundedBackground(activity.cardColor, 12));
        // Clipping to the outline makes the cropped image follow the rounded background's corners.
        coverView.setClipToOutline(true);
        // A screenWidthDp of 600 or more counts as a tablet and gets a 205dp cover instead of
        // 230dp; the -1 width is MATCH_PARENT.
        boolean tablet = activity.getResources().getConfiguration().screenWidthDp >= 600;
        card.addView(coverView, new LinearLayout.LayoutParams(-1, activity.dp(tablet ? 205f : 230f)));
        TextView name = activity.createText(15, activity.primaryTextColor, "");
        name.setPadding(0, activity.dp(8f), 0, 0);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(name);
        TextView meta = activity.createText(12, activity.secondaryTextColor, "");
        meta.setPadding(0, activity.dp(4f), 0, activity.dp(8f));
        meta.setMaxLines(2);
        meta.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(meta);
        return new CardViewHolder(card, coverView, name, meta);
    }

    @Override
    public final void b(x0_2 holder, int position) {
        CardViewHolder cardHolder = (CardViewHolder) holder;
        JSONObject item = (JSONObject) activity.libraryItems.get(position);
        cardHolder.title.setText(item.optString("title"));
        // note is used when present, otherwise year. With no note, year "2020", sourceCount 1 and
        // source "A", the subtitle reads "2020 · 1 个来源 · A"; with sourceCount 3 the source name is
        // dropped, giving "2020 · 3 个来源".
        String year = item.optString("note", item.optString("year")).trim();
        int sourceCount = item.optInt("sourceCount", 1);
        String sourceText = sourceCount + " 个来源"
                + ((sourceCount == 1 && !item.optString("source").isEmpty()) ? (" · " + item.optString("source")) : "");
        cardHolder.subtitle.setText((year.isEmpty() ? "" : (year + " · ")) + sourceText);
        cardHolder.a.setContentDescription(item.optString("title") + "，" + sourceText);
        ImageLoader.load(cardHolder.cover, item.optString("cover"));
        // Listeners are set on every bind, so a recycled holder never keeps the previous item's
        // handlers.
        cardHolder.a.setOnClickListener(new ViewClickListener(this, item, 2));
        cardHolder.a.setOnLongClickListener(new LongClickDeleteListener(this, item));
    }
}
