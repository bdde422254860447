package cn.obdador.player;

import org.json.JSONObject;

/**
 * Result of a SyncViewModel write (profile, avatar, avatar removal). The outcome is parked in the
 * view model, which outlives recreation, and handed to the screen through onSynced.
 */
public final class SyncStartCallback implements ApiCallback {
    public final int kind;
    public final SyncViewModel viewModel;
    public final ApiClient api;
    public final String key;

    public SyncStartCallback(SyncViewModel viewModel, ApiClient api, String key, int kind) {
        this.kind = kind;
        this.viewModel = viewModel;
        this.api = api;
        this.key = key;
    }

    @Override
    public final void onResponse(JSONObject json, String error, int code) {
        SyncViewModel vm = viewModel;
        if (vm.cleared) return;
        // The cached account takes the saved user, so the screen renders the new revision.
        if (error == null && json != null && json.optJSONObject("user") != null) {
            api.updateProfile(json.optJSONObject("user"), key);
        }
        vm.syncing = false;
        vm.pendingRetry = true;
        vm.lastResult = json;
        vm.pendingId = error;
        vm.pendingCount = code;
        if (vm.onSynced != null) vm.onSynced.run();
    }
}
