/*
 * Applies an index picked from a player option list. Kind 0 passes it on to
 * PlayerActivity.selectVideoTrack together with the two lists, and any other kind sets the
 * playback speed. Fields are held as Object and cast per kind, so the constructor arguments must
 * match the kind or onResult throws ClassCastException.
 */
package cn.obdador.player;

import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;

public final class PlayerOptionCallback implements IntResultCallback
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
    public void onResult(int i)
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
            // A choice made for a player that has since been replaced is ignored.
            if(activity.player!=expectedPlayer)
                return;
            activity.playbackSpeed=speeds[i];
            expectedPlayer.setPlaybackSpeed(activity.playbackSpeed);
            // Speed 1f shows the plain label "倍速", and any other speed shows the picked label; i
            // must be a valid index into both arrays.
            activity.speedButton.setText(activity.playbackSpeed==1f?"倍速":labels[i]);
        }
        }
    }
}
