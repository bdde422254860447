/*
 * Handles a click on any of several dialogs. The kind code picks the behaviour, and target and
 * payload are cast to whatever that kind expects. The click position `which` indexes into the
 * payload: theme names, source variants, filter sources, playlists, tracks or routes. Most kinds
 * hand off to the target activity's own methods for state changes, requests and re-rendering.
 * Passing a target or payload of the wrong type for a kind fails with a ClassCastException when
 * clicked.
 */
package app.download;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import a0.d1_2;

import androidx.lifecycle.d0_2;

import app.media.DetailResponseCallback;
import app.store.FavoriteStore;

import cn.obdador.player.DetailActivity;
import cn.obdador.player.DownloadActivity;
import cn.obdador.player.MainActivity;
import cn.obdador.player.PlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import z0.j_2;
import z0.k_2;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target, payload;

    public DialogChoiceListener(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                ((AppUpdater) this.target).remindLater((UpdateInfo) this.payload);
                return;
            case 1:
                ThemedContext themedContext = (ThemedContext) this.target;
                // The payload array must be in the same order as the dialog items. apply saves
                // asynchronously, and recreate rebuilds the screen so the new theme takes effect.
                String theme = ((String[]) this.payload)[which];
                themedContext.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                        .edit().putString("theme", theme).apply();
                dialog.dismiss();
                themedContext.recreate();
                return;
            case 2:
                DetailActivity activity = (DetailActivity) this.target;
                ArrayList choices = (ArrayList) this.payload;
                dialog.dismiss();
                JSONObject choice = (JSONObject) choices.get(which);
                // Nothing happens while episodes are already loading or when the chosen variant
                // has the same key as the current card, so tapping the current source sends no
                // request.
                if (!activity.loadingEpisodes && !DetailActivity.variantKey(choice).equals(DetailActivity.variantKey(activity.card))) {
                    activity.loadingEpisodes = true;
                    activity.loadingSource = choice.optString("source");
                    activity.refreshSourceUi();
                    // The sequence is incremented and saved before the request is sent, and the
                    // same number goes into DetailResponseCallback with the chosen variant.
                    int requestSeq = activity.detailRequestSeq + 1;
                    activity.detailRequestSeq = requestSeq;
                    activity.session.get("/mp4player/api/detail?id=" + ApiClient.urlEncode(choice.optString("id")), new DetailResponseCallback(activity, requestSeq, choice));
                }
                return;
            case 3:
                DownloadActivity downloadActivity = (DownloadActivity) this.target;
                String taskId = (String) this.payload;
                try {
                    downloadActivity.downloadController.perform(taskId);
                    return;
                } catch (RuntimeException e) {
                    downloadActivity.showToast("操作暂时未完成，请保持 App 在前台后重试");
                    return;
                }
            case 4:
                MainActivity mainActivity = (MainActivity) this.target;
                LinkedHashMap newFilters = (LinkedHashMap) this.payload;
                // Filters are cleared and refilled in place, not replaced, and then pruned. The
                // search query is reset before rendering.
                mainActivity.filters.clear();
                mainActivity.filters.putAll(newFilters);
                mainActivity.pruneFilters();
                mainActivity.query = "";
                mainActivity.renderContent();
                return;
            case 5:
                MainActivity mainActivity2 = (MainActivity) target;
                String[] sources = (String[]) payload;
                dialog.dismiss();
                // Dialog item 0 is "all", so source items are shifted by one: which = 3 reads
                // sources[2].
                String selected = (which == 0) ? "all" : sources[which - 1];
                // old is the same map object as filters. Comparing its size before and after
                // pruneFilters detects removals only when pruning edits that map in place.
                Map old = mainActivity2.filters;
                mainActivity2.saveScrollPosition();
                d0_2 sourceRepo = mainActivity2.sourceRepo;
                String category = mainActivity2.category;
                // A source is kept only if it is "all" or appears in the array returned by
                // sourceRepo.d(category). Anything else falls back to "all".
                mainActivity2.source = selected.equals("all") || Arrays.asList(sourceRepo.d(category)).contains(selected) ? selected : "all";
                int size = old.size();
                mainActivity2.pruneFilters();
                // For example, three filters pruned down to two shows a toast saying unsupported
                // filters were cleared.
                if (old.size() != size)
                    mainActivity2.showToast("已清除该来源不支持的筛选条件");
                mainActivity2.renderContent();
                return;
            case 6:
                Context context = (MainActivity) this.target;
                ArrayList playlists = (ArrayList) this.payload;
                Intent intent = new Intent(context, PlayerActivity.class);
                // Each playlist entry is a two-element array: index 0 is the title and index 1 is
                // the playlist value.
                intent.putExtra("playlist", ((String[]) playlists.get(which))[1]);
                intent.putExtra("title", ((String[]) playlists.get(which))[0]);
                context.startActivity(intent);
                return;
            case 7:
                RecordHolder recordHolder = (RecordHolder) this.target;
                JSONObject record = (JSONObject) this.payload;
                MainActivity listActivity = recordHolder.activity;
                FavoriteStore favoriteStore = new FavoriteStore(listActivity, listActivity.session);
                // The section labelled 收藏 (favorites) updates the "favorites" list, and every
                // other section updates "history". The catalog is reset afterwards so the list
                // shows the change.
                favoriteStore.update(listActivity.section.equals("收藏") ? "favorites" : "history", record, true);
                listActivity.resetCatalog();
                return;
            case 8:
                PlayerActivity playerActivity = (PlayerActivity) target;
                ArrayList tracks = (ArrayList) payload;
                // With no player, the click is ignored and the dialog stays open.
                if (playerActivity.player != null) {
                    k_2 parameters = (k_2) playerActivity.player.F();
                    j_2 overrideBuilder = new j_2(parameters);
                    overrideBuilder.b(2);
                    // choice 0 adds no override
                    if (which > 0) { d1_2 selection = (d1_2) tracks.get(which); overrideBuilder.e(selection); }
                    playerActivity.player.T(overrideBuilder.a());
                    playerActivity.showControls();
                }
                return;
            default:
                PlayerActivity playerActivity2 = (PlayerActivity) this.target;
                JSONArray routes = (JSONArray) this.payload;
                dialog.dismiss();
                JSONArray episodes = routes.optJSONObject(which).optJSONArray("episodes");
                // A route with a missing or empty episodes array only shows a toast saying this
                // route has no episodes.
                if (episodes == null || episodes.length() <= 0) {
                    playerActivity2.showToast("此线路暂无剧集");
                    return;
                }
                // The current episode index carries over, limited to the new route's last episode.
                // For example, episodeIndex 12 on a route with 8 episodes selects index 7.
                playerActivity2.selectEpisode(which, Math.min(playerActivity2.episodeIndex, episodes.length() - 1));
                return;
        }
    }
}
