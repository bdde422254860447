/*
 * Feeds the catalog grid. refreshItems() wraps the activity's displayItems as MediaItem entries.
 * When footerVisible is set, it appends one footer entry keyed by the activity's load and status
 * fields, then applies the change through DiffUtil. onCreateViewHolder() builds either a bare
 * FrameLayout for the footer or a poster card with image, title and subtitle. onBindViewHolder()
 * fills a card from its JSON, or moves the activity's single footerLayout into the footer frame.
 * onViewRecycled() releases any cover-load listener left on a card's image.
 */
package cn.obdador.player;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Adapter for the catalog grid. Each entry in items is a MediaItem, and an optional footer entry
 * comes last. View type 1 is the footer and 0 a poster card.
 */
public final class CatalogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final MainActivity activity;
    /**
     * refreshItems() replaces this list with a new one and never edits it in place, so the old and
     * new lists can be diffed against each other.
     */
    public ArrayList items = new ArrayList();

    public CatalogAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // View type 1 marks the footer row and 0 a poster card. onCreateViewHolder() branches on the same two
        // values.
        return ((MediaItem) items.get(position)).isFooter ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The activity owns one footerLayout, and a view can have only one parent. It is detached
        // from whichever frame held it before being added here, because adding a view that still
        // has a parent throws IllegalStateException.
        if (viewHolder instanceof HeaderViewHolder) {
            FrameLayout header = (FrameLayout) viewHolder.itemView;
            // If the footer already sits in this frame, binding does nothing.
            if (activity.footerLayout.getParent() != header) {
                if (activity.footerLayout.getParent() != null) {
                    ((ViewGroup) activity.footerLayout.getParent()).removeView(activity.footerLayout);
                }
                header.removeAllViews();
                header.addView(activity.footerLayout, new FrameLayout.LayoutParams(-1, -2));
            }
            return;
        }
        RowViewHolder holder = (RowViewHolder) viewHolder;
        JSONObject item = ((MediaItem) items.get(position)).json;
        holder.title.setText(item.optString("title"));
        // "note" takes precedence over "year". Trimming lets a blank value drop the " · "
        // separator below.
        String year = item.optString("note", item.optString("year")).trim();
        int sourceCount = item.optInt("sourceCount", 1);
        // A missing sourceCount counts as 1. The source name is appended only for exactly one
        // source: count 1 with source "A" gives "1 个来源 · A", while count 3 gives just "3 个来源".
        String firstSource = sourceCount == 1 && !item.optString("source").isEmpty()
                ? " · " + item.optString("source") : "";
        String sources = sourceCount + " 个来源" + firstSource;
        // Watch progress is shown only while the activity is in the "历史" section.
        String progress = activity.section.equals("历史") ? PlayerAppUtils.describeWatchProgress(item) : "";
        // With no progress, year "2020" and two sources, the subtitle is "2020 · 2 个来源". With
        // progress, that text goes on a first line of its own.
        holder.subtitle.setText((progress.isEmpty() ? "" : progress + "\n") + (year.isEmpty() ? "" : year + " · ") + sources);
        holder.itemView.setContentDescription(item.optString("title") + "，" + (progress.isEmpty() ? "" : progress + "，") + sources);
        // With screenWidthDp 360 this gives 2 columns, a width of (360 - 44) / 2 = 158 dp and a
        // height of 230 dp. With 700 it gives 4 columns, (700 - 44) / 4 = 164 dp and 205 dp. The
        // height must stay equal to the card height set in onCreateViewHolder().
        int screenWidth = activity.getResources().getConfiguration().screenWidthDp;
        int columns = screenWidth >= 600 ? 4 : 2;
        int width = (screenWidth - 44) / columns;
        int height = activity.dp(screenWidth >= 600 ? 205 : 230);
        // width is in dp and is converted here, while height was already converted by
        // activity.dp().
        PosterLoader.loadCover(holder.icon, item, null, activity.dp(width), height);
        // The user id and section are read at bind time, so the click handlers act on the values
        // current when the card was bound.
        String userId = JsonStore.resolveUserId(activity.session);
        String section = activity.section;
        holder.itemView.setOnClickListener(v -> activity.showItem(userId, section, item));
        holder.itemView.setOnLongClickListener(v -> {
            activity.confirmDeleteItem(userId, section, item);
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            FrameLayout header = new FrameLayout(activity);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the footer spans the row and takes
            // its content's height.
            header.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            return new HeaderViewHolder(header);
        }
        LinearLayout card = activity.createColumn();
        card.setPadding(activity.dp(7), activity.dp(7), activity.dp(7), activity.dp(12));
        ImageView icon = new ImageView(activity);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        icon.setBackground(activity.roundedBackground(activity.surfaceColor, 12));
        icon.setClipToOutline(true);
        // This height must match the one computed in onBindViewHolder() for the same screen width.
        card.addView(icon, new LinearLayout.LayoutParams(-1, activity.dp(activity.getResources().getConfiguration().screenWidthDp >= 600 ? 205 : 230)));
        TextView title = activity.createText(15, activity.textColor, "");
        title.setPadding(0, activity.dp(8), 0, 0);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(title);
        TextView subtitle = activity.createText(12, activity.hintColor, "");
        subtitle.setPadding(0, activity.dp(4), 0, activity.dp(8));
        subtitle.setMaxLines(2);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(subtitle);
        return new RowViewHolder(card, icon, title, subtitle);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof RowViewHolder) {
            ImageView icon = ((RowViewHolder) viewHolder).icon;
            // Only an image that holds a CoverLoadListener under the poster_binding tag is cleaned
            // up. The listener is released, detached and untagged, and the drawable is cleared, so
            // a reused card does not show or keep loading the previous poster.
            CoverLoadListener binding = (CoverLoadListener) icon.getTag(R.id.poster_binding);
            if (binding != null) {
                binding.release();
                icon.removeOnAttachStateChangeListener(binding);
                icon.setTag(R.id.poster_binding, null);
                icon.setImageDrawable(null);
            }
        }
    }

    public void refreshItems() {
        ArrayList next = new ArrayList();
        // Each displayItems entry must be a JSONObject, or the cast throws ClassCastException.
        for (Object item : activity.displayItems) next.add(new MediaItem((JSONObject) item));
        if (activity.footerVisible) {
            // Footer key: load state, status type, message and whether more pages exist
            String state;
            switch (activity.loadState) {
                case 1:
                    state = "LOADING";
                    break;
                case 2:
                    state = "CONTENT";
                    break;
                case 3:
                    state = "EMPTY";
                    break;
                case 4:
                    state = "ERROR";
                    break;
                case 5:
                    state = "PARTIAL";
                    break;
                case 6:
                    state = "NOTICE";
                    break;
                default:
                    state = "null";
                    break;
            }
            String status;
            switch (activity.statusType) {
                case 1:
                    status = "NONE";
                    break;
                case 2:
                    status = "RELOAD";
                    break;
                case 3:
                    status = "FAILED_PAGE";
                    break;
                case 4:
                    status = "PARTIAL_PAGE";
                    break;
                case 5:
                    status = "NEXT_PAGE";
                    break;
                default:
                    status = "null";
                    break;
            }
            // With loadState 4, statusType 2, message "x" and hasMore false, the key is
            // "ERROR|RELOAD|x|false". Any unknown code becomes "null".
            next.add(new MediaItem(state + "|" + status + "|" + activity.statusMessage + "|" + activity.hasMore));
        }
        ArrayList old = items;
        // The diff is computed against the old list before items is swapped. Updates are
        // dispatched only after the swap, so the adapter reads the new list when notified.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new MediaItemDiff(old, next));
        items = next;
        diffResult.dispatchUpdatesTo(this);
    }

}
