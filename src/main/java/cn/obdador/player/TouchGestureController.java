/*
 * Interprets single-finger touches on the player view. A down event records the start point and
 * the starting brightness and music volume, then posts the long-press task. A move past the slop
 * cancels the gesture detector and the long press, and a clearly vertical drag sets window
 * brightness on the left half or music volume on the right half, showing the value in a centred
 * overlay. An up event lets a tap reach the detector and schedules hiding. A second finger or a
 * cancel resets everything, and further events are swallowed until the next down.
 */
package cn.obdador.player;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.media3.common.PlaybackParameters;
import androidx.media3.exoplayer.ExoPlayer;

/**
 * Routes touches on the player view: taps go to the gesture detector, a held touch runs the long-press
 * task, and vertical drags adjust brightness (left half) or volume (right half).
 */
public final class TouchGestureController implements View.OnTouchListener {
    public final PlayerActivity activity;
    public final View targetView;
    public final PlayerActivity host;
    public final AudioManager audioManager;
    public final IconTextView overlay;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final GestureDetector gestureDetector;
    public final SpeedBoostRunnable longPressRunnable;
    public final SpeedBoostRunnable hideRunnable;

    /**
     * Distance in pixels a finger may move and still count as stationary.
     */
    public final float touchSlop;
    /**
     * Larger distance one axis must cover before a drag is classified as vertical or horizontal.
     */
    public final float longPressSlop;
    /**
     * Set once the detector has been sent a synthetic cancel for this touch; it stops a second
     * cancel and stops further events from reaching the detector.
     */
    public boolean cancelledTouch;
    public int pointerId;
    public boolean verticalDrag;
    public boolean adjustingSystem;
    public float startX;
    public float startY;
    public float startBrightness;
    public boolean touchActive;
    public boolean leftSide;
    public boolean axisDecided;
    public int startVolume;
    public int currentVolume;
    public boolean longPressArmed;
    public int minVolume;
    public int maxVolume;
    public boolean gestureHandled;
    public boolean moved;
    public boolean wasShowing;
    /**
     * True after a reset; the remaining events of the same touch are swallowed until the next
     * down.
     */
    public boolean consumed;
    public boolean multiTouch;
    /**
     * Player and its saved playback parameters; when both are set, hideOverlay restores the
     * parameters on that player.
     */
    public ExoPlayer activeHandle;
    public PlaybackParameters activeToken;

    public TouchGestureController(PlayerActivity activity, View targetView, FrameLayout overlayHost, PlayerActivity host) {
        this.activity = activity;
        this.targetView = targetView;
        this.host = host;
        this.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        float density = activity.getResources().getDisplayMetrics().density;
        // With density 3 and a system slop of 24 px, touchSlop is max(24, 30) = 30 px and
        // longPressSlop is max(42, 54) = 54 px.
        this.touchSlop = Math.max(
                android.view.ViewConfiguration.get(activity).getScaledTouchSlop(),
                10.0f * density);
        this.longPressSlop = Math.max(touchSlop * 1.4f, 18.0f * density);
        this.longPressRunnable = new SpeedBoostRunnable(this, 0);
        this.overlay = new IconTextView(activity);
        overlay.setVisibility(View.GONE);
        overlay.setClickable(false);
        overlay.setFocusable(false);
        this.hideRunnable = new SpeedBoostRunnable(this, 1);
        // The overlay is 202×66 dp, centred in the host layout, and starts gone and not clickable.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(202.0f * density), Math.round(66.0f * density), Gravity.CENTER);
        overlayHost.addView(overlay, params);
        this.gestureDetector = new GestureDetector(activity, new PlayerGestureListener(this, host));
        // Long presses come from the delayed task posted on down, not from the detector.
        gestureDetector.setIsLongpressEnabled(false);
        targetView.setOnTouchListener(this);
    }

    /**
     * Stops both pending tasks, restores the playback parameters, cancels the detector and hides
     * the overlay; setting consumed makes the rest of this touch sequence ignored.
     */
    public final void resetGesture() {
        handler.removeCallbacks(longPressRunnable);
        handler.removeCallbacks(hideRunnable);
        hideOverlay();
        cancelTouch();
        touchActive = false;
        consumed = true;
        overlay.setVisibility(View.GONE);
    }

    public final void cancelTouch() {
        if (cancelledTouch) return;
        long now = SystemClock.uptimeMillis();
        // A synthetic ACTION_CANCEL clears the detector's pending tap and double-tap state.
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
        gestureDetector.onTouchEvent(cancel);
        cancel.recycle();
        cancelledTouch = true;
    }

    public final void hideOverlay() {
        // Reads and clears the saved player and parameters before applying them, so the restore
        // happens at most once; a failure to apply is ignored.
        ExoPlayer handle = activeHandle;
        PlaybackParameters token = activeToken;
        wasShowing = false;
        activeHandle = null;
        activeToken = null;
        if (handle != null && token != null) {
            try {
                handle.setPlaybackParameters(token);
            } catch (RuntimeException ignored) {
            }
        }
        if (handle != null) overlay.setVisibility(View.GONE);
    }

    @Override
    public final boolean onTouch(View v, MotionEvent e) {
        int action = e.getActionMasked();
        final AudioManager am = audioManager;
        final PlayerActivity a = activity;
        View view = targetView;
        SpeedBoostRunnable hideTask = longPressRunnable;
        GestureDetector gd = gestureDetector;
        SpeedBoostRunnable systemOverlayHide = hideRunnable;
        IconTextView statusOverlay = overlay;
        Handler handler2 = handler;
        PlayerActivity owner = host;
        if (action == MotionEvent.ACTION_DOWN) {
            // A new down while the previous touch is still active first clears that touch's state.
            if (touchActive) resetGesture();
            float localTouchX = e.getX();
            float localTouchY = e.getY();
            PlayerActivity ac = ((PlayerActivity) owner);
            // While an overlay is showing, the touch is declined so it can reach other views.
            if (ac.hasOverlay()) return false;
            // Ignore touches outside the controls layer in fullscreen, or on the visible bottom bar.
            if (ac.controlsLayer != null && ac.playerView != null) {
                // Translates the touch into the controls layer's coordinates using the two views'
                // left and top offsets.
                float rootX = localTouchX + ac.playerView.getLeft() - ac.controlsLayer.getLeft();
                float rootY = localTouchY + ac.playerView.getTop() - ac.controlsLayer.getTop();
                if (ac.fullscreen && (rootX < 0f || rootY < 0f || rootX >= ac.controlsLayer.getWidth() || rootY >= ac.controlsLayer.getHeight())) {
                    return false;
                }
                if (ac.bottomBar != null && ac.bottomBar.getVisibility() == View.VISIBLE &&
                        rootX >= ac.bottomBar.getLeft() && rootX < ac.bottomBar.getRight() &&
                        rootY >= ac.bottomBar.getTop() && rootY < ac.bottomBar.getBottom()) {
                    return false;
                }
            }
            handler2.removeCallbacks(systemOverlayHide);
            statusOverlay.setVisibility(View.GONE);
            touchActive = true;
            consumed = false;
            moved = false;
            axisDecided = false;
            verticalDrag = false;
            cancelledTouch = false;
            gestureHandled = false;
            multiTouch = false;
            pointerId = e.getPointerId(0);
            startX = e.getX();
            startY = e.getY();
            // A long press needs fullscreen; brightness and volume drags only need the player
            // started and not in picture-in-picture.
            longPressArmed = ac.started && !ac.isInPip() && ac.fullscreen;
            adjustingSystem = ac.started && !ac.isInPip();
            // The side is fixed at touch-down, so a drag that crosses the middle keeps adjusting
            // the same setting.
            leftSide = startX < view.getWidth() / 2f;
            if (adjustingSystem) {
                float brightness = a.getWindow().getAttributes().screenBrightness;
                // A negative window brightness means it follows the system setting, whose 0–255
                // value is scaled down (the default 128 gives about 0.50); if that read fails, 0.5
                // is used.
                if (brightness < 0f) {
                    try { brightness = Settings.System.getInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128) / 255f; }
                    catch (RuntimeException ignored) { brightness = 0.5f; }
                }
                // Clamped to 0.02–1, so this gesture never sets brightness below 0.02.
                startBrightness = Math.max(0.02f, Math.min(1f, brightness));
                minVolume = 0;
                maxVolume = 1;
                startVolume = 0;
                // With no AudioManager or a failed read, the range stays 0–1 and currentVolume is
                // -1, so the first in-range target differs from it and is written.
                currentVolume = -1;
                if (am != null) {
                    try {
                        if (Build.VERSION.SDK_INT >= 28) {
                            minVolume = SystemUtils.getMinVolume(am);
                        }
                        // maxVolume is kept at least one above minVolume, so the range used for
                        // scaling and the percentage is never zero.
                        maxVolume = Math.max(minVolume + 1, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                        startVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                        currentVolume = startVolume;
                    } catch (RuntimeException ignored) {
                    }
                }
            }
            gd.onTouchEvent(e);
            // The long-press task fires after the system long-press timeout unless a move, an up
            // or a reset removes it first.
            if (longPressArmed && !multiTouch) handler2.postDelayed(hideTask, ViewConfiguration.getLongPressTimeout());
            return true;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            resetGesture();
            return true;
        } else if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP || e.getPointerCount() != 1) {
            resetGesture();
            return true;
        } else if (consumed) {
            return true;
        } else if (!touchActive) {
            return false;
        }
        // The tracked pointer is looked up by its id; if it is gone, the gesture is reset.
        int pointer = e.findPointerIndex(pointerId);
        if (pointer < 0) { resetGesture(); return true; }
        if (action == MotionEvent.ACTION_MOVE) {
            float currentX = e.getX(pointer);
            float currentY = e.getY(pointer);
            float totalX = currentX - startX;
            float totalY = currentY - startY;
            float absX = Math.abs(totalX);
            // Passing the slop on either axis means this is no tap or long press: the long-press
            // task is dropped, the playback parameters are restored and the detector is cancelled.
            if (absX > touchSlop || Math.abs(totalY) > touchSlop) {
                moved = true;
                handler2.removeCallbacks(hideTask);
                hideOverlay();
                cancelTouch();
            }
            if (adjustingSystem && ((PlayerActivity) owner).started && !((PlayerActivity) owner).isInPip() && !multiTouch) {
                if (!axisDecided) {
                    float absY = Math.abs(totalY);
                    // The axis is chosen once per touch: one direction must reach longPressSlop
                    // and exceed the other by 25%. For example, 60 px vertical against 40 px
                    // horizontal passes because 60 > 50; until an axis is chosen, neither
                    // adjustment runs.
                    if (absY >= longPressSlop && absY > absX * 1.25f) {
                        axisDecided = true;
                        verticalDrag = true;
                        ((PlayerActivity) owner).mainHandler.removeCallbacks(((PlayerActivity) owner).hideOverlayTask);
                    } else if (absX >= longPressSlop && absX > absY * 1.25f) {
                        axisDecided = true;
                        verticalDrag = false;
                    }
                }
                if (verticalDrag) {
                    // A drag over the full view height changes the value by 1.2, and upward is
                    // positive. Dragging 500 px up on a 1000 px view gives 0.6, taking brightness
                    // from 0.3 to 0.9.
                    float delta = -totalY / Math.max(1, view.getHeight()) * 1.2f;
                    if (leftSide) {
                        float brightness = Math.max(0.02f, Math.min(1f, startBrightness + delta));
                        WindowManager.LayoutParams attrs = a.getWindow().getAttributes();
                        attrs.screenBrightness = brightness;
                        a.getWindow().setAttributes(attrs);
                        statusOverlay.show("亮度 " + Math.round(brightness * 100f) + "%", 0);
                    } else if (am == null) {
                        statusOverlay.show("音量不可用", 1);
                    } else {
                        try {
                            if (am.isVolumeFixed()) statusOverlay.show("系统固定音量", 1);
                            else {
                                // Delta scales over the volume range: with a range of 0–15, a
                                // start of 5 and a delta of 0.6, the target is round(5 + 9) = 14,
                                // clamped to the range.
                                int target = Math.max(minVolume, Math.min(maxVolume, Math.round(startVolume + delta * (maxVolume - minVolume))));
                                // The stream is written only when the target differs, and the
                                // value read back is what is shown, since the system may store a
                                // different level.
                                if (target != currentVolume) {
                                    am.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0);
                                    currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                                }
                                // The percentage is relative to the range, so 14 in a range of
                                // 0–15 shows 93%.
                                statusOverlay.show("音量 " + Math.round(100f * (currentVolume - minVolume) / Math.max(1, maxVolume - minVolume)) + "%", 1);
                            }
                        } catch (RuntimeException ignored) {
                            statusOverlay.show("系统音量受限", 1);
                        }
                    }
                }
            }
            // Once cancelled, the detector gets no further moves for this touch.
            if (!cancelledTouch) gd.onTouchEvent(e);
            return true;
        } else if (action == MotionEvent.ACTION_UP) {
            handler2.removeCallbacks(hideTask);
            // Captured before hideOverlay clears wasShowing.
            boolean restoreOverlay = wasShowing;
            hideOverlay();
            // The up reaches the detector only for a touch that has not moved, been cancelled or
            // already been handled, so only a stationary touch can report a tap.
            if (!cancelledTouch && !gestureHandled && !moved) gd.onTouchEvent(e);
            if (verticalDrag) {
                handler2.removeCallbacks(systemOverlayHide);
                // After a drag, hideRunnable is re-posted to run 450 ms after the finger lifts,
                // replacing any earlier posting.
                handler2.postDelayed(systemOverlayHide, 450);
            } else if (restoreOverlay || gestureHandled) {
                statusOverlay.setVisibility(View.GONE);
            }
            touchActive = false;
            // Lifting the finger restarts the controls' auto-hide timer when the controls are
            // visible.
            if (((PlayerActivity) owner).controlsVisible) ((PlayerActivity) owner).scheduleHide();
            return true;
        }
        return true;
    }
}
