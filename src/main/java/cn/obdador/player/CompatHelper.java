/*
 * Static helpers that wrap platform calls: a low-importance notification channel for downloads,
 * builders for audio focus requests and picture-in-picture parameters, a foreground-service
 * PendingIntent and non-exported receiver registration. Each method passes its arguments straight
 * through, and noop does nothing.
 */
package cn.obdador.player;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.media.AudioFocusRequest;
import android.util.Rational;


public abstract class CompatHelper {
    public static void noop() {
    }

    /**
     * The channel id is fixed, and IMPORTANCE_LOW shows notifications without sound.
     */
    public static NotificationChannel createDownloadChannel() {
        return new NotificationChannel("offline-downloads",
                "视频下载",
                NotificationManager.IMPORTANCE_LOW);
    }

    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder(int streamType) {
        return new AudioFocusRequest.Builder(streamType);
    }

    public static PendingIntent foregroundPendingIntent(PlayerActivity activity, Intent intent, int flags) {
        // Request code 0 is used on every call, so intents that compare equal share one
        // PendingIntent, subject to the flags.
        return PendingIntent.getForegroundService(activity, 0, intent, flags);
    }

    public static Intent registerReceiverCompat(PlayerActivity activity, android.content.BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED keeps other apps from sending broadcasts to this receiver.
        return activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static PictureInPictureParams.Builder newPipParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static void setPipSourceRect(PictureInPictureParams.Builder builder, Rect sourceRectHint) {
        builder.setSourceRectHint(sourceRectHint);
    }

    public static void setPipAspectRatio(PictureInPictureParams.Builder builder, Rational aspectRatio) {
        builder.setAspectRatio(aspectRatio);
    }
}
