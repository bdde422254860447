package cn.obdador.player;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

/**
 * Compares two catalog row lists: the footer matches the footer, a card matches the card with the
 * same key, and contents are equal when the footer key or the card JSON is unchanged.
 */
public final class MediaItemDiff extends DiffUtil.Callback {
    public final List oldItems;
    public final List newItems;

    public MediaItemDiff(List oldItems, List newItems) {
        this.oldItems = oldItems;
        this.newItems = newItems;
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        MediaItem before = (MediaItem) oldItems.get(oldPosition);
        MediaItem after = (MediaItem) newItems.get(newPosition);
        return before.isFooter == after.isFooter && (before.isFooter || before.key.equals(after.key));
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        MediaItem before = (MediaItem) oldItems.get(oldPosition);
        MediaItem after = (MediaItem) newItems.get(newPosition);
        return before.isFooter ? before.key.equals(after.key) : before.json.toString().equals(after.json.toString());
    }
}
