/*
 * Dialog click handler for MainActivity whose behaviour is fixed by the mode given at
 * construction. Modes 0 to 2 cancel the M3U import, 3 routes menu choices, 4 logs out and 5 opens
 * the source picker. Mode 6 clears filters and the search text, 7 saves the network preference,
 * and any other mode forces the sources to be fetched again. Every case acts directly on
 * MainActivity's fields or methods.
 */
package cn.obdador.player;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.Collections;

import org.json.JSONObject;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public MainDialogClickListener(MainActivity owner, int mode) {
        this.mode = mode;
        activity = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                activity.m3uImporter.cancelLoad();
                break;
            case 1:
                activity.m3uImporter.cancelLoad();
                break;
            case 2:
                activity.m3uImporter.cancelLoad();
                break;
            // Menu items: which 0 opens the theme dialog, 1 the playback line dialog, 2 UpdateActivity,
            // and any other index AboutActivity.
            case 3: {
                boolean bound = true;
                if (which == 0) {
                    activity.showThemeDialog();
                    break;
                }
                if (which != 1) {
                    bound = false;
                }
                if (bound) {
                    activity.showPlaybackLineDialog();
                    break;
                }
                if (which == 2) {
                    Intent updateIntent = new Intent(activity, UpdateActivity.class);
                    activity.startActivity(updateIntent);
                    break;
                }
                activity.startActivity(new Intent(activity, AboutActivity.class));
                break;
            }
            case 4: {
                activity.requestEpoch++;
                ApiClient api = activity.session;
                MainPlaylistCallback callback = new MainPlaylistCallback(activity);
                // The account key is read from the profile before the post, and it is handed to
                // RequestCallback together with MainPlaylistCallback. The logout request is sent
                // with an empty JSON body.
                String token = ApiClient.accountKey(api.profile);
                api.post("/api/auth/logout", new JSONObject(),
                        new support.RequestCallback(api, token, callback, 1));
                break;
            }
            case 5:
                activity.showSourcePicker();
                break;
            case 6:
                // After clear, putAll with an empty map adds nothing, so the filters end up empty
                // before the views are rebuilt.
                activity.filters.clear();
                activity.filters.putAll(Collections.emptyMap());
                activity.query = "";
                activity.rebuildViews();
                break;
            case 7: {
                // Maps the clicked index to the stored value: 1 stays 1, 2 becomes 0, and 0 or any
                // other index becomes 2. For example, picking the third item (which 2) saves 0.
                PlayerAppUtils.saveNetworkPreference(activity.getSharedPreferences("playback", Context.MODE_PRIVATE),
                        which == 1 ? 1 : (which == 2 ? 0 : 2));
                dialog.dismiss();
                // The dialog is dismissed in every case, but the views are rebuilt only when the
                // current section equals the string compared here.
                if (activity.section.equals("\u6211\u7684")) {
                    activity.rebuildViews();
                    break;
                }
                break;
            }
            default:
                // Zeroing lastFetchTime makes the cached sources count as stale, so the next call
                // refetches.
                activity.catalogState.lastFetchTime = 0L;
                activity.requestSourcesIfStale();
        }
    }
}
