/*
 * Handles the reply to one of three account requests made from an account screen, with mode
 * choosing the branch. Mode 0 follows a change of login method and refreshes the stored profile,
 * mode 1 follows signing out this device, and any other mode follows signing out other devices.
 * Each branch first asks the activity whether the token and index still name its current request,
 * so a reply to a request that has since been replaced changes nothing. After that check it shows
 * the error, or re-renders the page with a status or toast.
 */
package cn.obdador.player;

import android.widget.Button;

import org.json.JSONObject;

public final class AccountResultCallback implements ApiCallback
{
    public final int mode;
    public final AccountActivity activity;
    public final int accountIndex;
    public final String token;
    public final Button button;

    public AccountResultCallback(AccountActivity a,int r,String v,Button b,int selector)
    {
        mode=selector;
        activity=a;
        accountIndex=r;
        token=v;
        button=b;
    }

    @Override
    public final void onResponse(JSONObject jo,String err,int code)
    {
        var a=activity;
        int r=accountIndex;
        var b=button;
        switch(mode)
        {
        case 0:
            String v=token;
            if(a.isCurrentRequest(v,r))
            {
                // In mode 0 the button is re-enabled in every outcome, while the other modes
                // re-enable it only on error, because their success path re-renders the page.
                b.setEnabled(true);
                if(err!=null)
                    a.showStatus(err,true);
                else
                {
                // The reply counts as signed in only when "authenticated" is true and a "user"
                // object is present; a null body, a false flag or a missing user all clear the
                // profile and leave the account screen.
                JSONObject user=jo!=null&&jo.optBoolean("authenticated")?jo.optJSONObject("user"):null;
                // A user whose account key differs from the token this request was sent with
                // leaves the profile untouched and only shows a message; only a matching user is
                // written into the session.
                if(user==null)
                {
                    a.session.profile=null;
                    a.exitAccount();
                }
                else if(!v.equals(AccountActivity.accountKeyOf(user)))
                    a.showStatus("账户状态已变化，请重新进入",true);
                else
                {
                    a.session.updateProfile(user,v);
                    a.renderPage();
                    a.showStatus("登录方式已更新",false);
                }
                }
            }
            return;
        case 1:
            String val=token;
            if(a.isCurrentRequest(val,r))
            {
                if(err!=null)
                {
                    b.setEnabled(true);
                    a.showStatus(err,true);
                }
                else
                {
                    a.showToast("设备已退出");
                    a.renderPage();
                }
            }
            return;
        default:
            String t=token;
            if(a.isCurrentRequest(t,r))
            {
                if(err!=null)
                {
                    b.setEnabled(true);
                    a.showStatus(err,true);
                }
                else
                {
                    a.showToast("其他设备已退出");
                    a.renderPage();
                }
            }
        }
    }
}
