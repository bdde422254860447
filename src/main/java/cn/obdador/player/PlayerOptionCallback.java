package cn.obdador.player;

import android.graphics.Point;

import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;

/**
 * kind 0 selects a video track. Any other kind sets the playback speed from the parallel speeds
 * and labels arrays.
 */
public final class PlayerOptionCallback implements IndexCallback, d1.n_2
{
    public final int kind;
    public final Object host;
    public final Object player;
    public final Object values;
    public final Object extra;

    public PlayerOptionCallback(Object first,Object second,Object third,Object fourth,int selector)
    {
        kind=selector;
        host=first;
        player=second;
        values=third;
        extra=fourth;
    }

    @Override
    public void apply(int i)
    {
        switch(kind)
        {
        case 0:
            PlayerActivity.selectVideoTrack((PlayerActivity)host,(ExoPlayer)player,(ArrayList)values,(ArrayList)extra,i);
            return;
        default:
        {
            PlayerActivity activity=(PlayerActivity)host;
            ExoPlayer expectedPlayer=(ExoPlayer)player;
            float[] speeds=(float[])values;
            String[] labels=(String[])extra;
            // Ignore a choice made for a player that has since been replaced.
            if(activity.player!=expectedPlayer)
                return;
            activity.playbackSpeed=speeds[i];
            ((d0.b_2)expectedPlayer).e(activity.playbackSpeed);
            // At 1x the button shows its default label instead of the speed label.
            activity.speedButton.setText(activity.playbackSpeed==1f?"倍速":labels[i]);
        }
        }
    }

    @Override
    public e3.z0_2 g(int r,e0.i1_2 g,int[] s)
    {
        d1.i_2 p=(d1.i_2)host;
        String c=(String)player;
        int[] t=(int[])values;
        Point d=(Point)extra;
        int select=t[r];
        // The viewport comes from extra when given, otherwise from p.
        int m=d!=null?d.x:p.i;
        int n=d!=null?d.y:p.j;
        boolean rotation=p.l;
        int maxPixels=Integer.MAX_VALUE;
        // With a bounded viewport, keep the smallest pixel count among tracks that fill at least
        // 98% of the fitted size on both sides, e.g. 1058 of 1080.
        if(m!=Integer.MAX_VALUE&&n!=Integer.MAX_VALUE)
        {
            for(int i=0;i<g.a;i++)
            {
                var f=g.d[i];
                int w=f.u;
                int h=f.v;
                if(w<=0||h<=0)
                    continue;
                int lw=m;
                int lh=n;
                // Swap the viewport when the track's orientation differs and rotation is allowed.
                if(rotation&&((w>h)!=(lw>lh)))
                {
                    lw=n;
                    lh=m;
                }
                var size=w*lh>=h*lw?new Point(lw,h0.d0_2.f(h*lw,w)):new Point(h0.d0_2.f(w*lh,h),lh);
                int pixels=f.u*h;
                if(f.u>=(int)(size.x*0.98f)&&h>=(int)(size.y*0.98f)&&pixels<maxPixels)
                    maxPixels=pixels;
            }
        }
        var result=e3.i0_2.i();
        for(int i=0;i<g.a;i++)
        {
            var f=g.d[i];
            int pixels=f.u!=-1&&f.v!=-1?f.u*f.v:-1;
            // With no cap found, every track passes. Otherwise a track of unknown size counts as
            // exceeding.
            boolean exceeds=maxPixels!=Integer.MAX_VALUE&&(pixels==-1||pixels>maxPixels);
            result.a(new d1.p_2(r,g,i,p,s[i],c,select,!exceeds));
        }
        return result.f();
    }
}
