/*
 * Writes the result of a cache-usage query into a playback cache dialog, taking the used bytes
 * from startMs and the segment limit from endMs of a TimeRange. The result is dropped unless the
 * dialog is still showing and not clearing, its activity is active, and the index equals the
 * dialog's current request count, so only the newest query updates the labels.
 */
package cn.obdador.player;

import android.app.AlertDialog;
import android.widget.TextView;

import java.util.Locale;

public final class CacheStatusCallback
{
    public final PlaybackCacheDialog cacheDialog;
    public final int dialogIndex;
    public final boolean cleared;

    public CacheStatusCallback(PlaybackCacheDialog d, int r, boolean c)
    {
        cacheDialog=d;
        dialogIndex=r;
        cleared=c;
    }

    public final void apply(Object p,String e)
    {
        var cacheDialog=this.cacheDialog;
        TimeRange r=(TimeRange)p;
        TextView s=cacheDialog.statusText;
        TextView u=cacheDialog.usageText;
        AlertDialog d=cacheDialog.dialog;
        if(cacheDialog.clearing||!cacheDialog.activity.isActive()||!d.isShowing()||dialogIndex!=cacheDialog.requestCount)
            return;
        cacheDialog.cancelTask=null;
        d.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
        if(e!=null||r==null)
        {
            u.setText("暂时无法读取");
            s.setText("可稍后刷新，在线播放仍可直接联网。");
        }
        else
        {
            // Bytes become MiB with one decimal, e.g. 3670016 gives "3.5 MiB"; the limit below
            // uses integer division, so it rounds down.
            u.setText(String.format(Locale.ROOT,"%.1f MiB",r.startMs/1048576.0));
            s.setText((cleared?"已清理 · ":"")+"片段上限 "+(r.endMs/1048576L)+" MiB");
            // The positive button is enabled only when usage is above zero.
            d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(r.startMs>0);
        }
    }
}
