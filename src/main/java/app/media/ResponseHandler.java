/*
 * Routes asynchronous results back to their owners by a kind code fixed at construction. As an
 * item listener it passes the request id to an EventListener, either as a state change or together
 * with a SessionInfo. As a response callback, kind 2 rebuilds the main screen's source catalog
 * from a JSON reply and refreshes the view only when the active category changed. Other kinds feed
 * a stream reply into the player screen and start playback. Both response paths drop replies whose
 * id no longer matches the screen's latest request.
 */
package app.media;

import android.os.SystemClock;

import androidx.lifecycle.c0_2;
import androidx.lifecycle.d0_2;
import app.async.ItemListener;
import app.core.EventListener;
import app.core.FavoriteStore;
import app.core.MediaTimeline;
import app.core.SessionInfo;
import app.download.ResponseCallback;
import cn.obdador.player.MainActivity;
import cn.obdador.player.PlayerActivity;

import java.util.AbstractMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ResponseHandler implements ItemListener, ResponseCallback {
    public final int kind;
    public final Object target;
    /**
     * Compared in onResponse against the owner's latest request id, so a reply to an older request
     * is ignored.
     */
    public final int requestId;

    public ResponseHandler(int id, int tag, Object receiver) {
        kind = tag;
        target = receiver;
        requestId = id;
    }

    @Override
    public void onItem(Object listener) {
        switch (kind) {
            case 0: {
                PlaybackSnapshot callback = (PlaybackSnapshot) target;
                EventListener eventListener = (EventListener) listener;
                MediaTimeline timeline = callback.timeline;
                eventListener.onStateChanged(requestId);
                return;
            }
            default: {
                SessionInfo session = (SessionInfo) target;
                int tag = requestId;
                ((EventListener) listener).onSessionChanged(session, tag);
            }
        }
    }

    @Override
    public void onResponse(JSONObject account, String error, int status) {
        int tag = kind;
        int id = requestId;
        Object object = target;
        switch (tag) {
            case 2: {
                MainActivity activity = (MainActivity) object;
                if (activity.isActive() && id == activity.sourcesRequestId) {
                    // This point is reached only for an active activity and its current request
                    // id. The loading flag is cleared before the error check, so a failed load
                    // also ends the loading state.
                    activity.sourcesLoading = false;
                    d0_2 sources;
                    if (error == null) {
                        sources = d0_2.c();
                        // The two arrays pair by index: reply section "sources" is stored under
                        // "anime", "movies" under "movie" and "tv" under "tv".
                        String[] keys = {"anime", "movie", "tv"};
                        String[] sections = {"sources", "movies", "tv"};
                        for (int i = 0; i < 3; i++) {
                            JSONArray array;
                            if (account == null) {
                                array = null;
                            } else {
                                array = account.optJSONArray(sections[i]);
                            }
                            // A missing or non-array section adds nothing for its key, and a null
                            // account with no error adds no keys at all.
                            if (array != null) {
                                // Keep the first entry for each valid, non-reserved id
                                AbstractMap map = new LinkedHashMap<>();
                                for (int j = 0; j < array.length(); j++) {
                                    JSONObject entry = array.optJSONObject(j);
                                    if (entry != null) {
                                        String entryId = entry.optString("id").trim();
                                        // After trimming, an id must be 1 to 80 characters, not
                                        // the reserved "all", free of control characters and not
                                        // already seen. For ids " x", "x" and "all", only the
                                        // first entry is kept, under "x". The LinkedHashMap keeps
                                        // reply order.
                                        if (!entryId.isEmpty() && entryId.length() <= 80 && !entryId.equals("all")
                                                && !entryId.matches(".*[\\p{Cntrl}].*") && !map.containsKey(entryId)) {
                                            map.put(entryId, entry);
                                        }
                                    }
                                }
                                sources.a.put(keys[i], map);
                            }
                        }
                    } else {
                        // On error the previously loaded repository is kept as it is.
                        return;
                    }
                    // Only the current category's entry is compared. A change elsewhere still
                    // replaces the repository and sync time but skips the refresh below.
                    boolean unchanged = activity.sourceRepo.f(activity.category).equals(sources.f(activity.category));
                    activity.sourceRepo = sources;
                    MainActivity.CatalogViewModel catalog = activity.catalogModel;
                    catalog.sourceRepo = sources;
                    catalog.lastSyncTime = SystemClock.elapsedRealtime();
                    if (unchanged) {
                        return;
                    }
                    activity.saveScrollPosition();
                    // The search text is captured here and written back after renderContent. A
                    // null searchInput falls back to the stored query.
                    String value = activity.searchInput == null ? activity.query : activity.searchInput.getText().toString();
                    // A source reported missing falls back to "all", the one id the filter above
                    // never lets into a map.
                    if (activity.isSourceMissing()) {
                        activity.source = "all";
                    }
                    activity.pruneFilters();
                    // Resets the catalog's state key, page and saved layout so the next render
                    // starts from page 0.
                    activity.catalogModel.stateKey = "";
                    activity.catalogPage = 0;
                    activity.catalogLayoutState = null;
                    // Content is rerendered, and the search text restored, only while the "片库"
                    // section is showing.
                    if (activity.section.equals("片库")) {
                        activity.renderContent();
                        activity.searchInput.setText(value);
                    }
                }
                return;
            }
            default: {
                PlayerActivity player = (PlayerActivity) object;
                if (player.isActive()) {
                    if (player.started) {
                        // A reply for an inactive or not-yet-started player, or for an older load
                        // token, is dropped.
                        if (id == player.loadToken) {
                            if (error != null) {
                                // An error gets a retry-or-change-source hint appended. Status 401
                                // also shows a toast asking the user to log in again.
                                player.setStatus(error.concat("\n可重试或更换来源"), false, true);
                                if (status == 401) {
                                    player.showToast("登录已过期，请返回登录");
                                    return;
                                }
                                return;
                            } else if (!"native".equals(account.optString("mode"))) {
                                player.setStatus(account.optString("message", "此来源暂不支持直接播放，请更换来源"), false, true);
                                return;
                            } else {
                                player.streamUrls = c0_2.m(account);
                                if (player.streamUrls.h == null) {
                                    player.setStatus("片源返回了不支持的地址，请更换来源", false, true);
                                    return;
                                }
                                player.format = account.optString("format");
                                // When selectLine returns false nothing more happens: no detail
                                // update, no history save and no player preparation.
                                if (player.selectLine()) {
                                    JSONObject detail = account.optJSONObject("film");
                                    if (detail != null) {
                                        player.detail = detail;
                                        // Only these six fields are copied from the film object
                                        // into the card, each only if present. A put that throws
                                        // skips just that field.
                                        String[] fields = new String[]{"id", "key", "source", "category", "title", "cover"};
                                        int index = 0;
                                        while (index < 6) {
                                            String field = fields[index];
                                            if (detail.has(field)) {
                                                try {
                                                    player.card.put(field, detail.get(field));
                                                } catch (Exception ignored) {
                                                    // no-op
                                                }
                                            }
                                            index++;
                                        }
                                        // Road and episode keep their current indexes when the
                                        // reply omits them.
                                        player.roadIndex = account.optInt("road", player.roadIndex);
                                        player.episodeIndex = account.optInt("episode", player.episodeIndex);
                                        player.renderDetails();
                                    }
                                    if (player.card != null) {
                                        // The card is saved to "history" before preparePlayer
                                        // runs, even when the reply carried no film object.
                                        new FavoriteStore(player, player.session).saveEntry("history", player.card, false);
                                    }
                                    player.preparePlayer();
                                    return;
                                }
                                return;
                            }
                        }
                    }
                }
            }
        }
    }
}
