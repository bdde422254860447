/*
 * Handles replies to three account requests, chosen by mode. Mode 0 checks a session response,
 * mode 1 reports one device signed out and any other mode reports other devices signed out. Every
 * mode first calls isStillCurrent with the account key and request id captured when the request
 * was sent, and ignores stale replies.
 */
package app.download;

import android.view.View;
import android.widget.Button;

import cn.obdador.player.AccountActivity;

import org.json.JSONObject;

public final class AccountSessionCallback implements ResponseCallback {
    private final int mode; private final AccountActivity activity; private final int requestId; private final String session; private final Button button;
    public AccountSessionCallback(AccountActivity activity, int requestId, String session, Button button, int mode) { this.mode = mode; this.activity = activity; this.requestId = requestId; this.session = session; this.button = button; }
    @Override public final void onResponse(JSONObject data, String error, int status) {
        switch (mode) {
            case 0: {
                AccountActivity activity=this.activity;
                int generation=this.requestId;
                String root=this.session;
                Button button=this.button;
                if(!activity.isStillCurrent(root,generation))break;
                button.setEnabled(true);
                if(error!=null){activity.showStatus(error,true);break;}
                // A user counts only when data is non-null and "authenticated" is true. Without
                // one, the cached session user is cleared and the login page is opened.
                JSONObject user=data!=null&&data.optBoolean("authenticated")?data.optJSONObject("user"):null;
                // If the returned user's accountKey differs from the captured key, the account
                // changed meanwhile, so only a status is shown and session.user is left as it was.
                if(user==null){activity.session.user=null;activity.redirectToLogin();}
                else if(!root.equals(AccountActivity.accountKey(user))){activity.showStatus("账户状态已变化，请重新进入",true);}
                else{activity.session.user=user;activity.render();activity.showStatus("登录方式已更新",false);}
                break;
            }
            case 1:
                AccountActivity activity_2 = this.activity; int requestId_2 = this.requestId; String account_2 = this.session; View source_2 = this.button;
                if(!activity_2.isStillCurrent(account_2,requestId_2)) break;
                // In modes 1 and 2 the button is re-enabled only on error; on success the page is
                // re-rendered instead.
                if(error!=null){source_2.setEnabled(true);activity_2.showStatus(error,true);}
                else{activity_2.showToast("设备已退出");activity_2.render();}
                break;
            default:
                AccountActivity activity_3 = this.activity; int requestId_3 = this.requestId; String account_3 = this.session; View source_3 = this.button;
                if(!activity_3.isStillCurrent(account_3,requestId_3)) break;
                if(error!=null){source_3.setEnabled(true);activity_3.showStatus(error,true);}
                else{activity_3.showToast("其他设备已退出");activity_3.render();}
        }
    }
}
