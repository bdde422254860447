/*
 * Handles a long press on a catalog entry. For the 片库 category it returns false, so the press is
 * not consumed. Otherwise it checks whether the list belongs to the current user: if so, it asks
 * to confirm deletion, mapping 收藏 to favorites and any other category to history; if not, it
 * rebuilds the views.
 */
package cn.obdador.player;

import android.app.AlertDialog;
import android.view.View;

import org.json.JSONObject;

public final class HistoryItemLongClickListener implements View.OnLongClickListener {
    public final CatalogAdapter owner;
    public final String category;
    public final String listKey;
    public final JSONObject item;

    public HistoryItemLongClickListener(CatalogAdapter catalogAdapter, String category, String listKey, JSONObject item) {
        this.owner = catalogAdapter;
        this.category = category;
        this.listKey = listKey;
        this.item = item;
    }

    @Override
    public final boolean onLongClick(View view) {
        MainActivity activity = this.owner.activity;
        String category = this.category;
        if (category.equals("片库")) {
            return false;
        }
        String currentUserId = JsonStore.resolveUserId(activity.session);
        String listKey = this.listKey;
        // The list key differs from the signed-in user, so views are rebuilt instead of deleting.
        // The press is consumed in both branches.
        if (!listKey.equals(currentUserId)) {
            activity.rebuildViews();
        } else {
            String listName = category.equals("收藏") ? "favorites" : "history";
            new AlertDialog.Builder(activity).setMessage("删除这条" + activity.section + "记录？").setPositiveButton("删除", new ConfirmDialogListener(this.owner, listKey, listName, this.item)).setNegativeButton("取消", null).show();
        }
        return true;
    }
}
