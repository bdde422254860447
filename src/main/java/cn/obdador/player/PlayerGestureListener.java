/*
 * Maps taps on the player to PlayerActivity actions after checking the TouchGestureController
 * flags. A confirmed single tap toggles the controls and a double tap toggles playback. Both act
 * only after playback has started and never while isInPip() is true.
 */
package cn.obdador.player;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final TouchGestureController controller;
    public final PlayerActivity holder;

    public PlayerGestureListener(TouchGestureController c, PlayerActivity h) {
        super();
        this.controller = c;
        this.holder = h;
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        // Every down is reported as handled; GestureDetector.onTouchEvent returns this value for
        // the down event.
        return true;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e) {
        TouchGestureController ctrl = this.controller;
        // The tap is ignored when the controller has already consumed the touch or handled a
        // gesture, so a touch used for another gesture does not also toggle the controls. The
        // method returns true either way.
        if (!ctrl.consumed && !ctrl.gestureHandled) {
            PlayerActivity a = holder;
            if (a.started) {
                if (a.isInPip()) {
                    return true;
                }
                a.showControls(!a.controlsVisible);
                return true;
            }
            return true;
        }
        return true;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        TouchGestureController ctrl = this.controller;
        // Setting multiTouch and removing the pending longPressRunnable stops the long-press
        // action from firing during a double tap.
        ctrl.multiTouch = true;
        ctrl.handler.removeCallbacks(ctrl.longPressRunnable);
        PlayerActivity a = holder;
        if (a.started) {
            if (a.isInPip()) {
                return true;
            }
            a.togglePlayPause();
            return true;
        }
        return true;
    }
}
