/*
 * Applies an account API reply to the AccountActivity it was made for, but only after checking
 * that the reply still belongs to the newest request on a live screen. The constructor's argument
 * order fixes kind: (int, String, JSONObject) gives 0 and (int, JSONObject, String) gives 1. Both
 * paths may clear the shared session profile, but only when it is still the exact object captured
 * at request time. They then leave through exitAccount.
 */
package cn.obdador.player;

import org.json.JSONObject;

/**
 * Kind 0: result of AccountActivity.reloadSession, the session re-check on resume. Kind 1: result
 * of signing out this device, which goes back to the login screen.
 */
public final class AccountResponseCallback implements ApiCallback {
    public final int kind;
    public final AccountActivity activity;
    public final int seq;
    public final String ownerKey;
    public final JSONObject account;

    /**
     * seq and account are captured when the reload starts. seq is later compared with saveSeq, and
     * account is compared by identity with the session profile.
     */
    public AccountResponseCallback(AccountActivity activity, int saveSeq, String ownerKey, JSONObject userAtRequest) {
        this.kind = 0;
        this.activity = activity;
        this.seq = saveSeq;
        this.ownerKey = ownerKey;
        this.account = userAtRequest;
    }

    /**
     * Same fields, with the last two parameter types swapped. Here seq is checked together with
     * ownerKey through isCurrentRequest.
     */
    public AccountResponseCallback(AccountActivity activity, int requestSeq, JSONObject account, String ownerKey) {
        this.kind = 1;
        this.activity = activity;
        this.seq = requestSeq;
        this.ownerKey = ownerKey;
        this.account = account;
    }

    @Override
    public final void onResponse(JSONObject json, String error, int code) {
        AccountActivity a = activity;
        switch (kind) {
            case 0: {
                // Only the newest reload of a live screen counts; other failures keep the page.
                if (seq != a.saveSeq || !a.isActive() || a.finishing) return;
                // Among errors, only a 401 falls through. With an error, user below is null, so a
                // 401 exits the account.
                if (error != null && code != 401) return;
                // user is non-null only for a successful reply whose authenticated flag is true
                // and which carries a user object.
                JSONObject user = error == null && json != null && json.optBoolean("authenticated") ? json.optJSONObject("user") : null;
                if (user == null) {
                    // Identity check: the profile is cleared only if nothing has replaced the one
                    // captured in account.
                    if (a.session.profile == account) a.session.profile = null;
                    a.exitAccount();
                    return;
                }
                // A user whose key differs from ownerKey means another account is signed in now,
                // so the screen exits without updating the session.
                if (!ownerKey.equals(AccountActivity.accountKeyOf(user))) {
                    a.exitAccount();
                    return;
                }
                // Read before updateProfile so the text comparison below can tell whether the
                // stored profile changed.
                JSONObject before = a.session.profile;
                a.session.updateProfile(user, ownerKey);
                if (a.page.equals("profile") && a.hasFormChanges()) {
                    // Typed edits are kept; a newer revision only stops them from being saved.
                    if (user.optLong("profile_revision", 0) > a.formRevision) {
                        a.formStale = true;
                        a.updateButtons();
                        a.showStatus("资料已更新，请重新载入后再保存", true);
                    }
                } else if (before == null || !before.toString().equals(a.session.profile.toString())) {
                    // Reached when the form has no typed edits. A changed profile drops the form
                    // baseline and draft so renderPage rebuilds from the session.
                    a.formOriginal = a.draftJson = null;
                    a.renderPage();
                }
                return;
            }
            default: {
                if (!a.isCurrentRequest(ownerKey, seq)) return;
                // A non-401 error keeps the user signed in and only shows the message; a 401 is
                // handled like a completed sign-out.
                if (error != null && code != 401) {
                    a.showStatus(error, true);
                    return;
                }
                if (a.session.profile == account) a.session.profile = null;
                a.exitAccount();
            }
        }
    }
}
