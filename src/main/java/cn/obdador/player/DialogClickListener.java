/*
 * Dialog button handler with three behaviours. Kinds 0 and 1 confirm logout or "sign out other
 * devices" for an AccountActivity, acting only if isCurrentRequest() still accepts the stored
 * request key and account id. Any other kind starts a download. For that case the second
 * constructor reuses the fields: data holds the user, label the item for the selected source and
 * accountId the source index.
 */
package cn.obdador.player;

import android.content.DialogInterface;
import android.widget.Button;

import org.json.JSONObject;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final Object label;
    public final Object data;
    public final int accountId;
    public final BaseActivity owner;
    public final int kind;

    public DialogClickListener(AccountActivity owner, int accountId, String label, Object data, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.accountId = accountId;
        this.label = label;
        this.data = data;
    }

    public DialogClickListener(BaseActivity owner, JSONObject user, JSONObject itemForSelectedSource, int sourceIndex) {
        this.kind = 2;
        this.owner = owner;
        this.data = user;
        this.label = itemForSelectedSource;
        this.accountId = sourceIndex;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int accountId = this.accountId;
        Object label = this.label;
        Object data = this.data;
        BaseActivity owner = this.owner;
        switch (this.kind) {
            case 0: {
                AccountActivity activity = (AccountActivity) owner;
                String requestKey = (String) label;
                JSONObject account = (JSONObject) data;
                // If the account or request changed while the dialog was open, the click is
                // ignored.
                if (activity.isCurrentRequest(requestKey, accountId)) {
                    activity.showStatus("正在退出…", false);
                    activity.session.post("/api/auth/logout", new JSONObject(), new AccountResponseCallback(activity, accountId, account, requestKey));
                    return;
                }
                return;
            }
            case 1: {
                AccountActivity activity = (AccountActivity) owner;
                String requestKey = (String) label;
                Button button = (Button) data;
                if (activity.isCurrentRequest(requestKey, accountId)) {
                    // The button is disabled before posting, so it cannot start a second revoke
                    // while this request is in flight.
                    button.setEnabled(false);
                    activity.showStatus("正在退出其他设备…", false);
                    activity.session.post("/api/auth/sessions/revoke-others", new JSONObject(), new AccountResultCallback(activity, accountId, requestKey, button, 2));
                    return;
                }
                return;
            }
            default:
                // which, the index of the clicked dialog choice, is passed on together with the
                // source index.
                DownloadHelper.startDownload(owner, (JSONObject) data, (JSONObject) label, accountId, which);
                return;
        }
    }
}
