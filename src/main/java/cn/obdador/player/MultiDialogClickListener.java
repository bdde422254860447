/*
 * Handles dialog clicks for several screens, with kind deciding how target and payload are cast.
 * The actions are postponing an update, picking a theme, switching a detail source, removing a
 * download, opening an imported playlist entry, restoring saved filters and choosing a catalog
 * source. Where the payload is a list or array, the clicked row index which selects the entry.
 */
package cn.obdador.player;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class MultiDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object payload;

    public MultiDialogClickListener(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int kind = this.kind;
        Object payload = this.payload;
        Object target = this.target;
        switch (kind) {
            case 0: {
                ((UpdateManager) target).postponeUpdate((UpdateInfo) payload);
                break;
            }
            case 1: {
                BaseActivity activity = (BaseActivity) target;
                String[] options = (String[]) payload;
                String mode = options[which];
                // Any choice other than light or dark is stored as system, so only the three known
                // modes are ever saved.
                if (!"light".equals(mode) && !"dark".equals(mode)) {
                    mode = "system";
                }
                activity.getSharedPreferences("appearance", Context.MODE_PRIVATE).edit().putString("theme", mode).apply();
                PlayerAppUtils.applyNightMode(activity);
                dialog.dismiss();
                // Recreate the activity after applying the night mode so the new theme takes
                // effect.
                activity.recreate();
                break;
            }
            case 2: {
                DetailActivity activity2 = (DetailActivity) target;
                ArrayList<JSONObject> sources = (ArrayList<JSONObject>) payload;
                dialog.dismiss();
                JSONObject candidate = sources.get(which);
                // Skip when a source load is already running or when the picked source has the
                // same key as the current card, so picking the source already shown does nothing.
                if (!activity2.loadingSource && !DetailActivity.keyOf(candidate).equals(DetailActivity.keyOf(activity2.card))) {
                    activity2.loadingSource = true;
                    activity2.loadingMessage = candidate.optString("source");
                    activity2.updateSourceUi();
                    // loadToken is incremented before the request, and DetailSourceSwitchCallback
                    // is built with the new value.
                    int token = ++activity2.loadToken;
                    // The candidate's id is URL-encoded into the detail query.
                    activity2.session.get("/mp4player/api/detail?id=" + ApiClient.urlEncode(candidate.optString("id")), null,
                            new DetailSourceSwitchCallback(activity2, token, candidate));
                }
                break;
            }
            case 3: {
                DownloadActivity activity3 = (DownloadActivity) target;
                String path = (String) payload;
                try {
                    // A RuntimeException from removal becomes a toast asking the user to keep the
                    // app in front.
                    activity3.downloader.removeDownload(path);
                } catch (RuntimeException runtime) {
                    activity3.showToast("操作暂时未完成，请保持 App 在前台后重试");
                }
                break;
            }
            case 4: {
                MainActivity activity4 = (MainActivity) target;
                List<String[]> items = (List<String[]>) payload;
                String[] selected = items.get(which);
                // Cancel any running M3U load, then open the player with the entry's element 1 as
                // the playlist and element 0 as the title.
                activity4.m3uImporter.cancelLoad();
                activity4.startActivity(new Intent(activity4, PlayerActivity.class)
                        .putExtra("playlist", selected[1])
                        .putExtra("title", selected[0]));
                break;
            }
            case 5: {
                MainActivity activity5 = (MainActivity) target;
                LinkedHashMap<String, String> copy = (LinkedHashMap<String, String>) payload;
                // Replace the filters with the saved copy and clear the search text before
                // rebuilding.
                activity5.filters.clear();
                activity5.filters.putAll(copy);
                activity5.query = "";
                activity5.rebuildViews();
                break;
            }
            default: {
                MainActivity activity6 = (MainActivity) target;
                String[] valuesInner = (String[]) payload;
                dialog.dismiss();
                // Row 0 is the "all" option, so row n maps to valuesInner[n-1]; with values {a,
                // b}, row 2 selects b.
                String selected = which == 0 ? "all" : valuesInner[which - 1];
                Map<String, String> filters = activity6.filters;
                // Save the scroll position before the source changes and the views are rebuilt.
                activity6.saveCatalogScroll();
                SourceRegistry catalogSources = activity6.catalogSources;
                String category = activity6.category;
                // With no query, the pick stands only if catalogSources.canBrowse accepts it for the
                // category. With a query, it stands if it is all or listed by sourceIds. Otherwise it
                // falls back to all.
                activity6.sourceFilter = activity6.query.isEmpty()
                        ? catalogSources.canBrowse(category, selected) ? selected : "all"
                        : selected.equals("all") || Arrays.asList(catalogSources.sourceIds(category)).contains(selected) ? selected : "all";
                // If pruneInvalidFilters reduces the filter count, a toast says that filters the
                // new source does not support were cleared.
                int previous = filters.size();
                activity6.pruneInvalidFilters();
                if (filters.size() != previous) {
                    activity6.showToast("已清除该来源不支持的筛选条件");
                }
                activity6.rebuildViews();
                break;
            }
        }
    }
}
