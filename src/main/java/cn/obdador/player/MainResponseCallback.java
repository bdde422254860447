package cn.obdador.player;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Answer of GET /api/auth/session on resume: installs the server's view of the signed-in user
 * (null when signed out), tells the registered main screens when it changed, and lets the library
 * sync catch up.
 */
public final class MainResponseCallback implements ApiCallback {
    public final MainActivity activity;
    public final int epoch;
    public final JSONObject cachedProfile;
    public final String ownerKey;
    public final int generation;
    public final String section;

    public MainResponseCallback(MainActivity activity, int epoch, JSONObject cachedProfile, String ownerKey, int generation, String section) {
        this.activity = activity;
        this.epoch = epoch;
        this.cachedProfile = cachedProfile;
        this.ownerKey = ownerKey;
        this.generation = generation;
        this.section = section;
    }

    @Override
    public final void onResponse(JSONObject response, String error, int code) {
        // Only the latest request of a screen that is still showing may act; a network failure
        // keeps the profile as it is.
        if (!activity.isActive() || epoch != activity.requestEpoch || (error != null && code != 401)) return;
        ApiClient session = activity.session;
        JSONObject user = error == null && response.optBoolean("authenticated") ? response.optJSONObject("user") : null;
        // A sign-in or profile edit since the request wins over this older answer.
        if (session.profile != cachedProfile) return;
        boolean accountChanged = !MainActivity.accountKey(user).equals(ownerKey);
        if (accountChanged || (user != null && !user.toString().equals(String.valueOf(cachedProfile)))) {
            session.profile = user;
            for (Object listener : new ArrayList(session.listeners)) {
                MainActivity main = ((MainActivityRef) listener).activity;
                if (!main.isActive()) continue;
                if (main.section.equals("我的")) main.refreshProfileView(true);
                else if (accountChanged && (main != activity || main.section.equals(section))) main.rebuildViews();
            }
        }
        activity.getSyncController().fetchLibrary(false);
    }
}
