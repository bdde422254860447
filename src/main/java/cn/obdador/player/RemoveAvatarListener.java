/*
 * Handles confirmation of the remove-avatar dialog. If the account captured when the dialog was
 * built is no longer current, it exits the account. Otherwise it starts a DELETE sync carrying the
 * owner id and that base revision.
 */
package cn.obdador.player;

import android.content.DialogInterface;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemoveAvatarListener implements DialogInterface.OnClickListener {
    public final AccountActivity owner;
    public final String ownerId;
    public final long baseRevision;

    public RemoveAvatarListener(AccountActivity owner, String ownerId, long baseRevision) {
        this.owner = owner;
        this.ownerId = ownerId;
        this.baseRevision = baseRevision;
    }

    @Override
    public final void onClick(DialogInterface ignored, int which) {
        long capturedBaseRevision = baseRevision;
        AccountActivity activity = owner;
        String capturedOwnerId = ownerId;
        if (!activity.isCurrentOwner(capturedOwnerId)) {
            activity.exitAccount();
            return;
        }
        JSONObject body = ApiClient.jsonOf("ownerId", capturedOwnerId);
        // In org.json, putting a long under a non-null key does not throw, so the empty catch only
        // meets the checked exception.
        try {
            body.put("baseRevision", capturedBaseRevision);
        } catch (JSONException ignoredJsonException) {
        }
        activity.profileViewModel.startSync(activity.session, capturedOwnerId, "remove-avatar",
                "DELETE", "/api/auth/avatar", body);
    }
}
