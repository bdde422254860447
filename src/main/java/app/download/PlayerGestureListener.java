/*
 * Gesture callbacks for the player surface. They share state with PlayerGestureController, namely
 * its long-press flag, handler, runnable, consumed and scrolling fields. They act on the
 * PlayerActivity held as the FavoriteStore's owner, toggling playback on double tap and control
 * visibility on single tap.
 */
package app.download;

import android.view.GestureDetector;
import android.view.MotionEvent;

import cn.obdador.player.PlayerActivity;

import common.FavoriteStore;

public final class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final PlayerGestureController controller;
    public final FavoriteStore holder;

    public PlayerGestureListener(PlayerGestureController controller, FavoriteStore holder) {
        this.controller = controller;
        this.holder = holder;
    }

    @Override
    public final boolean onDown(MotionEvent event) {
        // GestureDetector only delivers later events such as taps when onDown returns true.
        return true;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent event) {
        PlayerGestureController controller = this.controller;
        // Setting longPressFired and removing the pending long-press runnable stops a long-press
        // action from also running after a double tap.
        controller.longPressFired = true;
        controller.handler.removeCallbacks(controller.longPressRunnable);
        // holder.owner must be a PlayerActivity, or this cast throws ClassCastException.
        PlayerActivity activity = (PlayerActivity) holder.owner;
        if (activity.started) activity.togglePlayPause();
        return true;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent event) {
        PlayerGestureController controller = this.controller;
        // A tap that ends a scroll or another consumed gesture is swallowed, so it does not also
        // toggle the controls.
        if (controller.consumed || controller.scrolling) return true;
        PlayerActivity activity = (PlayerActivity) holder.owner;
        if (activity.started) activity.setControlsVisible(!activity.controlsVisible);
        return true;
    }
}
