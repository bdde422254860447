/*
 * Click handler for a favorite button on either a detail screen (mode 0) or the player (any other
 * mode). It reads whether the host's current card is a favorite, passes that state to the store's
 * favorites list update, and relabels the button.
 */
package app.download;

import android.view.View;
import android.widget.Button;

import data.FavoriteStore;
import cn.obdador.player.DetailActivity;
import cn.obdador.player.PlayerActivity;

public final class FavoriteClickListener implements View.OnClickListener {
    public final BaseThemedActivity host;
    public final int mode;
    public final FavoriteStore store;
    public final Button button;

    public FavoriteClickListener(BaseThemedActivity host, FavoriteStore store, Button button, int mode) {
        this.mode = mode;
        this.host = host;
        this.store = store;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        boolean favorited;
        switch (mode) {
            case 0:
                DetailActivity activity = (DetailActivity) host;
                // The state is read before updateList, so the label comes from the pre-click
                // state: a card that was a favorite gets 收藏, and one that was not gets 已收藏.
                favorited = store.isFavorite(activity.card);
                store.updateList("favorites", activity.card, favorited);
                button.setText(favorited ? "收藏" : "已收藏");
                break;
            default:
                PlayerActivity player = (PlayerActivity) host;
                favorited = store.isFavorite(player.card);
                store.updateList("favorites", player.card, favorited);
                button.setText(favorited ? "收藏" : "已收藏");
                break;
        }
    }
}
