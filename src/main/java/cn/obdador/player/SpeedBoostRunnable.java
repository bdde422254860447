/*
 * Runs delayed touch work for TouchGestureController: mode 0 starts a hold-to-speed-up boost, and
 * any other mode hides the controller's overlay. The boost reads the controller's touch flags,
 * then uses the PlayerActivity's player, handler and overlay.
 */
package cn.obdador.player;

import android.view.View;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.exoplayer.ExoPlayer;

public final class SpeedBoostRunnable implements Runnable {
    public final int mode;
    public final TouchGestureController owner;

    public SpeedBoostRunnable(TouchGestureController owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // Long press: play at double speed while the finger is held.
                TouchGestureController controller = this.owner;
                PlayerActivity host = controller.host;
                // The press must still be the single finger that armed the long press. A lift, a
                // move, a second pointer or an already consumed touch stops it here.
                if (!controller.touchActive || controller.consumed || controller.moved || controller.multiTouch || !controller.longPressArmed) {
                    return;
                }
                PlayerActivity playerActivity = host;
                // The boost runs only during started, fullscreen playback outside
                // picture-in-picture while the window has focus.
                if (!(playerActivity.started && !playerActivity.isInPip() && playerActivity.fullscreen) || !controller.activity.hasWindowFocus()) {
                    return;
                }
                // The touch is marked handled and cancelled before the player check, so a long
                // press on paused video is still consumed, though the speed stays unchanged.
                controller.gestureHandled = true;
                controller.cancelTouch();
                ExoPlayer playerSourceConfig = playerActivity.player;
                if (playerSourceConfig == null || !playerSourceConfig.isPlaying()) {
                    return;
                }
                PlaybackParameters params = playerSourceConfig.getPlaybackParameters();
                // The old parameters and the player are stored on the controller before the speed
                // changes.
                controller.activeToken = params;
                controller.activeHandle = playerSourceConfig;
                controller.wasShowing = true;
                try {
                    // Speed becomes 2.0 while pitch keeps its previous value.
                    playerSourceConfig.setPlaybackParameters(new PlaybackParameters(2.0f, params.pitch));
                    // Removing the pending hide task keeps the overlay from being hidden while the
                    // boost label is showing.
                    playerActivity.mainHandler.removeCallbacks(playerActivity.hideOverlayTask);
                    controller.overlay.show("2\u00d7 \u52a0\u901f\u4e2d", 2);
                } catch (RuntimeException e) {
                    // If the player throws while the boost is applied, the overlay is hidden
                    // instead.
                    controller.hideOverlay();
                }
                return;
            }
            default:
                this.owner.overlay.setVisibility(View.GONE);
                return;
        }
    }
}
