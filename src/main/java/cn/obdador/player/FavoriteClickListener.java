/*
 * Updates a card's entry in the "favorites" store from either a detail screen (mode 0) or a player
 * screen (any other mode), casting host to match. Before writing, it checks that the screen still
 * belongs to the signed-in user: the detail screen closes itself on a mismatch, while the player
 * only shows a toast.
 */
package cn.obdador.player;

import android.view.View;
import android.widget.Button;

import java.util.Objects;

public final class FavoriteClickListener implements View.OnClickListener
{
    public final int mode;
    public final BaseActivity host;
    public final JsonStore store;
    public final Button favoriteButton;

    public FavoriteClickListener(BaseActivity h,JsonStore s,Button f,int selector)
    {
        mode=selector;
        host=h;
        store=s;
        favoriteButton=f;
    }

    @Override
    public final void onClick(View view)
    {
        var f=favoriteButton;
        var s=store;
        switch(mode)
        {
        case 0:
        {
            DetailActivity d=(DetailActivity)host;
            String favorite="收藏";
            String text="已收藏";
            if(!d.isOwnerValid())
            {
                d.finish();
                return;
            }
            // The state read before saving picks the new label: a card that was a favorite ends
            // with "收藏", one that was not ends with "已收藏".
            boolean selected=s.isFavorite(d.card);
            s.saveItem("favorites",d.card,selected);
            f.setText(selected?favorite:text);
            return;
        }
        default:
        {
            PlayerActivity p=(PlayerActivity)host;
            String favorite="收藏";
            String text="已收藏";
            // Objects.equals treats two nulls as equal, so a null owner passes only when no user
            // id resolves either.
            if(!Objects.equals(p.playbackOwner,JsonStore.resolveUserId(p.session)))
            {
                p.showToast("账号已变化，请重新打开此视频");
                return;
            }
            boolean selected=s.isFavorite(p.card);
            s.saveItem("favorites",p.card,selected);
            f.setText(selected?favorite:text);
        }
        }
    }
}
