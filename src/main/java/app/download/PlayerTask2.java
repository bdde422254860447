/*
 * Runs one `PlayerActivity` UI action on demand, chosen by the `action` code given at
 * construction. The codes cover the speed and quality pickers, next episode, play/pause, restart,
 * the previous details page, leaving the screen, the line picker, flipping episode order, opening
 * downloads, downloading the current episode and hiding the controls. Any unlisted code toggles
 * screen orientation. Each branch reads and writes the activity's fields directly, so it should
 * run on the thread that owns the activity's views.
 */
package app.download;

import android.app.AlertDialog;
import android.content.Intent;

import cn.obdador.player.DownloadActivity;
import cn.obdador.player.PlayerActivity;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final /* synthetic */ class PlayerTask2 implements Runnable {
    public final /* synthetic */ int action;
    public final /* synthetic */ PlayerActivity player;

    public PlayerTask2(PlayerActivity player, int action) {
        this.action = action;
        this.player = player;
    }

    @Override
    public final void run() {
        int n = this.action;
        // Index of the 1.0× preset, used when the current speed matches no preset.
        int n2 = 1;
        PlayerActivity playerActivity = this.player;
        switch (n) {
            default: {
                n = PlayerActivity.DEFAULT_INDEX;
                PlayerGestureController playerGestureController = playerActivity.orientationController;
                if (playerGestureController != null) {
                    playerGestureController.reset();
                }
                // Android orientation constant 1 is portrait and 6 is sensor landscape. The
                // gesture controller is reset first, then the screen flips to whichever of the two
                // it is not in now.
                playerActivity.setRequestedOrientation(playerActivity.isLandscape() ? 1 : 6);
                return;
            }
            case 12: {
                if (playerActivity.player == null) return;
                String[] arrstring = new String[]{"0.75\u00d7", "1.0\u00d7", "1.25\u00d7", "1.5\u00d7", "2.0\u00d7"};
                float[] arrf = new float[]{0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
                int n3 = 0;
                // Falls back to 1.0x when the current speed is not one of the presets
                n = n2;
                // Scans all five presets with exact float equality; for example a speed of 1.5f
                // selects index 3, while 1.1f leaves index 1 checked.
                while (n3 < 5) {
                    int n4 = n;
                    if (arrf[n3] == playerActivity.speed) {
                        n4 = n3;
                    }
                    ++n3;
                    n = n4;
                }
                // The listener receives the same two parallel arrays, so the labels and values
                // must stay in matching order.
                new AlertDialog.Builder(playerActivity).setTitle("\u64ad\u653e\u901f\u5ea6").setSingleChoiceItems(arrstring, n, new PlaybackSpeedListener(playerActivity, arrf, arrstring)).show();
                return;
            }
            case 11: {
                if (playerActivity.player == null) return;
                // Parallel lists in which a dialog position indexes both; position 0 is the fixed
                // first entry, paired with null.
                ArrayList<String> arrayList = new ArrayList<String>();
                ArrayList<a0.d1_2> arrayList2 = new ArrayList<a0.d1_2>();
                arrayList.add("\u81ea\u52a8");
                arrayList2.add(null);
                y2.e0_2 iterator = playerActivity.player.y().a.listIterator(0);
                while (iterator.hasNext()) {
                    a0.h1_2 trackGroup = (a0.h1_2) iterator.next();
                    // Only video track groups are offered as quality choices
                    if (trackGroup.b.c != 2) continue;
                    for (n = 0; n < trackGroup.a; ++n) {
                        if (!trackGroup.b(n)) continue;
                        a0.w_2 format = trackGroup.a(n);
                        String label;
                        if (format.v > 0) {
                            int n6 = format.j;
                            // For example, `v` 720 with `j` 2500000 gives "720p · 2.5 Mbps", and
                            // `j` of 0 or less gives just "720p".
                            label = new StringBuilder().append(format.v).append("p").append(n6 > 0 ? " \u00b7 " + String.format(Locale.ROOT, "%.1f Mbps", Float.valueOf((float)n6 / 1000000.0f)) : "").toString();
                        } else {
                            label = "\u539f\u753b";
                        }
                        arrayList.add(label);
                        // Added at the same position as its label so the choice listener can map a
                        // tapped row back to this entry.
                        arrayList2.add(new a0.d1_2(trackGroup.b, n));
                    }
                }
                // A list of at most two entries means one option besides the first entry, so a
                // different title is shown for that case.
                new AlertDialog.Builder(playerActivity).setTitle(arrayList.size() <= 2 ? "\u7247\u6e90\u4ec5\u63d0\u4f9b\u4e00\u6863\u753b\u8d28" : "\u753b\u8d28").setItems((CharSequence[])arrayList.toArray(new String[0]), new DialogChoiceListener(playerActivity, arrayList2, 8)).show();
                return;
            }
            case 10: {
                JSONArray jSONArray;
                n = PlayerActivity.DEFAULT_INDEX;
                PlayerGestureController playerGestureController = playerActivity.orientationController;
                if (playerGestureController != null) {
                    playerGestureController.reset();
                }
                // Advances only while a later episode exists on the current line; for example,
                // with 12 episodes and index 11, or with no episode array, the toast is shown
                // instead.
                if ((jSONArray = playerActivity.getEpisodes()) != null && playerActivity.episodeIndex + 1 < jSONArray.length()) {
                    playerActivity.selectEpisode(playerActivity.roadIndex, playerActivity.episodeIndex + 1);
                    return;
                }
                playerActivity.showToast("\u5df2\u7ecf\u662f\u6700\u540e\u4e00\u96c6");
                return;
            }
            case 9: {
                n = PlayerActivity.DEFAULT_INDEX;
                PlayerGestureController playerGestureController = playerActivity.orientationController;
                if (playerGestureController != null) {
                    playerGestureController.reset();
                }
                // The gesture controller is reset first so the tap is not also treated as part of
                // an ongoing gesture state.
                playerActivity.togglePlayPause();
                return;
            }
            case 8: {
                n = PlayerActivity.DEFAULT_INDEX;
                playerActivity.restartPlayback();
                return;
            }
            case 7: {
                n = playerActivity.pageIndex;
                // Stops at the first page, so `pageIndex` never goes below 0.
                if (n <= 0) return;
                playerActivity.pageIndex = n - 1;
                playerActivity.renderDetails();
                return;
            }
            case 6: {
                n = PlayerActivity.DEFAULT_INDEX;
                // Shows the message before finishing so it stays visible after the activity
                // closes.
                playerActivity.showToast("\u8fd4\u56de\u641c\u7d22\uff0c\u9009\u62e9\u5176\u4ed6\u6765\u6e90");
                playerActivity.finish();
                return;
            }
            case 5: {
                playerActivity.finish();
                return;
            }
            case 4: {
                JSONArray jSONArray = playerActivity.detail == null ? null : playerActivity.detail.optJSONArray("roads");
                if (jSONArray == null) return;
                // Builds one label per line; a line's label is its "name" or a numbered default
                // such as position 0 becoming 1, followed by its episode count.
                int n7 = jSONArray.length();
                String[] arrcharSequence = new String[n7];
                for (n = 0; n < n7; ++n) {
                    JSONArray jSONArray2;
                    JSONObject jSONObject = jSONArray.optJSONObject(n);
                    // An entry that is not a JSON object still gets a label, with the numbered
                    // name and a count of 0, so row positions stay aligned with the roads array.
                    if (jSONObject == null) {
                        jSONArray2 = null;
                        arrcharSequence[n] = new StringBuilder().append(jSONObject == null ? "\u7ebf\u8def " + (n + 1) : jSONObject.optString("name", "\u7ebf\u8def " + (n + 1))).append(" \u00b7 ").append(jSONArray2 == null ? 0 : jSONArray2.length()).append(" \u96c6 / \u7248\u672c").toString();
                        continue;
                    }
                    jSONArray2 = jSONObject.optJSONArray("episodes");
                    arrcharSequence[n] = new StringBuilder().append(jSONObject == null ? "\u7ebf\u8def " + (n + 1) : jSONObject.optString("name", "\u7ebf\u8def " + (n + 1))).append(" \u00b7 ").append(jSONArray2 == null ? 0 : jSONArray2.length()).append(" \u96c6 / \u7248\u672c").toString();
                }
                // The current `roadIndex` is pre-checked, and the listener gets the whole roads
                // array to look up the chosen line.
                new AlertDialog.Builder(playerActivity).setTitle("\u64ad\u653e\u7ebf\u8def").setSingleChoiceItems(arrcharSequence, playerActivity.roadIndex, new DialogChoiceListener(playerActivity, jSONArray, 9)).show();
                return;
            }
            case 3: {
                playerActivity.reverseOrder = !playerActivity.reverseOrder;
                // Page positions refer to the old ordering, so paging restarts from the first page
                // after the flip.
                playerActivity.pageIndex = 0;
                playerActivity.renderDetails();
                return;
            }
            case 2: {
                n = PlayerActivity.DEFAULT_INDEX;
                playerActivity.startActivity(new Intent(playerActivity, DownloadActivity.class));
                return;
            }
            case 1: {
                // Passes the currently selected line and episode indexes, so the download matches
                // what is playing.
                DownloadController.downloadEpisode(playerActivity, playerActivity.card, playerActivity.detail, playerActivity.roadIndex, playerActivity.episodeIndex);
                return;
            }
            case 0: 
        }
        // Hides the controls only when a player exists, `g()` is true and no seek or error display
        // is in progress; otherwise they stay visible.
        if (playerActivity.player == null) return;
        if (!playerActivity.player.g()) return;
        if (playerActivity.seeking) return;
        if (playerActivity.showError) return;
        playerActivity.setControlsVisible(false);
    }
}
