/*
 * On a dialog click, calls saveItem with the flag true for the key and JSON item captured when the
 * dialog was built, then reloads the section items and starts a sync if one is needed. The write
 * uses a store opened for the captured user id.
 */
package cn.obdador.player;

import android.content.DialogInterface;

import org.json.JSONObject;

public final class ConfirmDialogListener implements DialogInterface.OnClickListener
{
    public final CatalogAdapter host;
    public final String userId;
    public final String key;
    public final JSONObject data;

    public ConfirmDialogListener(CatalogAdapter h,String u,String k,JSONObject d)
    {
        host=h;
        userId=u;
        key=k;
        data=d;
    }

    @Override
    public final void onClick(DialogInterface unused,int which)
    {
        var a=host.activity;
        String checked=JsonStore.resolveUserId(a.session);
        String userId=this.userId;
        // If the session now resolves to a different user, the click does nothing, so data
        // captured for one account never reaches another account's store.
        if(!userId.equals(checked))
            return;
        JsonStore s=new JsonStore(a,userId);
        s.saveItem(key,data,true);
        a.loadSectionItems();
        a.getSyncController().startSyncIfNeeded();
    }
}
