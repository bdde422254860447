/*
 * Single-finger touch handler for the player surface that feeds a GestureDetector selectively.
 * Each ACTION_DOWN resets the per-gesture flags, and when playback has started in landscape it
 * snapshots brightness and music volume and schedules its own long-press runnable. A move past
 * touchSlop cancels the long press, any stored playback session and the detector. A steep enough
 * swipe then locks the gesture; vertical locks adjust brightness on the left half or volume on the
 * right, shown in a centered overlay. ACTION_UP restores the session, passes plain taps to the
 * detector and hides the overlay.
 */
package app.download;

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

import compat.VolumeCompat;
import data.FavoriteStore;
import data.PlaybackParams;
import app.media.MediaEngine;
import cn.obdador.player.PlayerActivity;

public final class PlayerGestureController implements View.OnTouchListener {
    public final PlayerActivity activity;
    public final View view;
    public final FavoriteStore host;
    public final StatusOverlayView gestureOverlay;
    public final GestureDetector gestureDetector;
    public final AudioManager audioManager;
    public final float touchSlop;
    public final float longSwipeThreshold;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final SpeedBoostRunnable longPressRunnable = new SpeedBoostRunnable(this, 0);
    public final SpeedBoostRunnable hideRunnable;

    public boolean tracking;
    public boolean longPressFired;
    public boolean seekEnabled;
    public boolean leftSide;
    public boolean verticalGesture;
    public boolean adjustingVertical;
    public boolean scrolling;
    public boolean cancelled;
    public boolean consumed;
    public boolean moved;
    public boolean hasPendingSession;
    public int pointerId;
    public float downX;
    public float downY;
    public float startBrightness;
    public int minVolume;
    public int maxVolume;
    public int startVolume;
    public int currentVolume;
    public MediaEngine sessionHandle;
    public PlaybackParams sessionCallback;

    public PlayerGestureController(PlayerActivity activity, View view, FrameLayout root, FavoriteStore host) {
        this.activity = activity;
        this.view = view;
        this.host = host;
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        float density = activity.getResources().getDisplayMetrics().density;
        // Slop is at least 10dp and the swipe lock threshold at least 18dp; at density 3 with a
        // system slop of 24px, touchSlop is 30px and longSwipeThreshold is max(42, 54) = 54px.
        touchSlop = Math.max(ViewConfiguration.get(activity).getScaledTouchSlop(), 10f * density);
        longSwipeThreshold = Math.max(touchSlop * 1.4f, 18f * density);
        gestureOverlay = new StatusOverlayView(activity);
        gestureOverlay.setVisibility(View.GONE);
        // The overlay takes neither clicks nor focus, so touches and focus pass to the player
        // beneath it.
        gestureOverlay.setClickable(false);
        gestureOverlay.setFocusable(false);
        hideRunnable = new SpeedBoostRunnable(this, 1);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Math.round(202f * density), Math.round(66f * density), Gravity.CENTER);
        root.addView(gestureOverlay, params);
        gestureDetector = new GestureDetector(activity, new PlayerGestureListener(this, host));
        // The detector's own long press is off; the delayed longPressRunnable posted on
        // ACTION_DOWN takes its place.
        gestureDetector.setIsLongpressEnabled(false);
        view.setOnTouchListener(this);
    }

    /**
     * Ends the current gesture: drops both pending runnables, restores any session, cancels the
     * detector and sets consumed, so every later event up to the next ACTION_DOWN is swallowed.
     */
    public final void reset() {
        handler.removeCallbacks(longPressRunnable);
        handler.removeCallbacks(hideRunnable);
        clearSession();
        cancelTouch();
        tracking = false;
        consumed = true;
        gestureOverlay.setVisibility(View.GONE);
    }

    public final void cancelTouch() {
        // The cancelled flag makes this run once per gesture and later stops MOVE and UP events
        // from reaching the detector.
        if (cancelled) return;
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
        gestureDetector.onTouchEvent(cancel);
        cancel.recycle();
        cancelled = true;
    }

    /**
     * Clears the session fields before using its saved copies, so a stored session is restored at
     * most once; the saved PlaybackParams go back to the saved MediaEngine, and failures there are
     * ignored.
     */
    public final void clearSession() {
        MediaEngine handle = sessionHandle;
        PlaybackParams callback = sessionCallback;
        hasPendingSession = false;
        sessionHandle = null;
        sessionCallback = null;
        if (handle != null && callback != null) {
            try {
                handle.setPlaybackParams(callback);
            } catch (RuntimeException ignored) {
            }
        }
        // The overlay is hidden only when a session was stored, so a brightness or volume readout
        // stays up.
        if (handle != null) gestureOverlay.setVisibility(View.GONE);
    }

    @Override
    public final boolean onTouch(View touchedView, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A gesture still tracked at a new down never got its UP or CANCEL, so it is ended
            // first.
            if (tracking) reset();
            float x = event.getX();
            float y = event.getY();
            PlayerActivity hostActivity = (PlayerActivity) host.owner;
            View controls = hostActivity.controlsLayout;
            // Touches on the visible controls bar are left to the controls themselves.
            if (controls != null && controls.getVisibility() == View.VISIBLE && x >= hostActivity.controlsLayout.getLeft() && x < hostActivity.controlsLayout.getRight() && y >= hostActivity.controlsLayout.getTop() && y < hostActivity.controlsLayout.getBottom()) return false;
            handler.removeCallbacks(hideRunnable);
            gestureOverlay.setVisibility(View.GONE);
            tracking = true;
            consumed = false;
            moved = false;
            verticalGesture = false;
            adjustingVertical = false;
            cancelled = false;
            scrolling = false;
            longPressFired = false;
            pointerId = event.getPointerId(0);
            downX = event.getX();
            downY = event.getY();
            PlayerActivity player = (PlayerActivity) host.owner;
            // Brightness and volume swipes and the long press are armed only once playback has
            // started in landscape; the same check is repeated on every move.
            seekEnabled = player.started && player.isLandscape();
            leftSide = downX < view.getWidth() / 2f;
            if (seekEnabled) {
                float brightness = activity.getWindow().getAttributes().screenBrightness;
                // A negative value means the window follows the system brightness, so the system
                // setting (0 to 255, default 128) is read and scaled; if that fails, 0.5 is used.
                if (brightness < 0f) {
                    brightness = 0.5f;
                    try {
                        brightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128) / 255f;
                    } catch (RuntimeException ignored) {
                    }
                }
                startBrightness = Math.max(0.02f, Math.min(1f, brightness));
                minVolume = 0;
                maxVolume = 1;
                startVolume = 0;
                // With currentVolume at -1 after a failed read, the first computed target always
                // differs from it and triggers a volume set.
                currentVolume = -1;
                if (audioManager != null) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            minVolume = VolumeCompat.getMinVolume(audioManager);
                        }
                        // max stays at least min + 1, so the range used for scaling and
                        // percentages below is never zero.
                        maxVolume = Math.max(minVolume + 1, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        startVolume = currentVolume;
                    } catch (RuntimeException ignored) {
                    }
                }
            }
            gestureDetector.onTouchEvent(event);
            // The long press fires after the platform long-press timeout unless a move past the
            // slop, an UP or a reset removes it first.
            if (seekEnabled && !longPressFired) handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            reset();
            return true;
        }
        // Any second finger ends the gesture; because reset sets consumed, the rest of the stream
        // is swallowed.
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP || event.getPointerCount() != 1) {
            reset();
            return true;
        }
        if (consumed) return true;
        if (!tracking) return false;
        int index = event.findPointerIndex(pointerId);
        if (index < 0) {
            reset();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            float deltaX = event.getX(index) - downX;
            float deltaY = event.getY(index) - downY;
            // Crossing the slop on either axis turns a tap or long press into a swipe: the pending
            // long press is dropped, any session restored and the detector cancelled.
            if (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop) {
                moved = true;
                handler.removeCallbacks(longPressRunnable);
                clearSession();
                cancelTouch();
            }
            if (seekEnabled) {
                PlayerActivity player = (PlayerActivity) host.owner;
                if (player.started && player.isLandscape() && !longPressFired) {
                    if (!verticalGesture) {
                        // Locking needs one axis past longSwipeThreshold and more than 1.25 times
                        // the other. With a 54px threshold, dy = -80 and dx = 30 lock a vertical
                        // adjustment (80 > 37.5), while dx = 60 and dy = 50 lock nothing (60 <
                        // 62.5) and the test runs again on the next move.
                        if (Math.abs(deltaY) >= longSwipeThreshold && Math.abs(deltaY) > Math.abs(deltaX) * 1.25f) {
                            verticalGesture = true;
                            adjustingVertical = true;
                            player.handler.removeCallbacks(player.hideControlsTask);
                        } else if (Math.abs(deltaX) >= longSwipeThreshold && Math.abs(deltaX) > Math.abs(deltaY) * 1.25f) {
                            // A horizontal lock only sets verticalGesture, which stops further
                            // locking tests, without enabling any adjustment.
                            verticalGesture = true;
                            adjustingVertical = false;
                        }
                    }
                    if (adjustingVertical) {
                        // Upward motion is positive, and a swipe of 1/1.2 of the view height spans
                        // the full range: with height 1080 and dy = -450, ratio is 0.5, so
                        // brightness 0.4 becomes 0.9.
                        float ratio = -deltaY / Math.max(1, view.getHeight()) * 1.2f;
                        if (leftSide) {
                            float brightness = Math.max(0.02f, Math.min(1f, startBrightness + ratio));
                            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                            attrs.screenBrightness = brightness;
                            activity.getWindow().setAttributes(attrs);
                            gestureOverlay.update("亮度 " + Math.round(brightness * 100f) + "%", 0);
                        } else if (audioManager == null) {
                            gestureOverlay.update("音量不可用", 1);
                        } else {
                            try {
                                if (audioManager.isVolumeFixed()) {
                                    gestureOverlay.update("系统固定音量", 1);
                                } else {
                                    // The target is measured from the volume at touch-down, so
                                    // swiping back returns to it; with min 0, max 15, start 5 and
                                    // ratio 0.5, the target is round(12.5) = 13.
                                    int target = Math.max(minVolume, Math.min(maxVolume, Math.round(startVolume + ratio * (maxVolume - minVolume))));
                                    if (target != currentVolume) {
                                        // Flag 0 asks for no system volume UI; the volume is read
                                        // back because the stream may not take the exact value
                                        // requested.
                                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0);
                                        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                    }
                                    int percent = Math.round((currentVolume - minVolume) * 100f / Math.max(1, maxVolume - minVolume));
                                    gestureOverlay.update("音量 " + percent + "%", 1);
                                }
                            } catch (RuntimeException ignored) {
                                gestureOverlay.update("系统音量受限", 1);
                            }
                        }
                    }
                }
            }
            if (!cancelled) gestureDetector.onTouchEvent(event);
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            handler.removeCallbacks(longPressRunnable);
            // Read before clearSession, which clears hasPendingSession.
            boolean endedLongPress = hasPendingSession;
            clearSession();
            // Only an untouched tap reaches the detector as an UP; swipes and cancelled gestures
            // don't.
            if (!cancelled && !scrolling && !moved) gestureDetector.onTouchEvent(event);
            if (adjustingVertical) {
                handler.removeCallbacks(hideRunnable);
                // After an adjustment the readout stays for 450 ms before hideRunnable runs.
                handler.postDelayed(hideRunnable, 450L);
            } else if (endedLongPress || scrolling) gestureOverlay.setVisibility(View.GONE);
            tracking = false;
            PlayerActivity player = (PlayerActivity) host.owner;
            if (player.controlsVisible) player.showControls();
            return true;
        }
        return true;
    }
}
