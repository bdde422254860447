/*
 * Serves two separate roles, depending on the constructor used. In the splash role,
 * CallbackDispatcher.onSplashScreenExit stores the provider in pendingHolder and the fade animator
 * in clock, and reset() tears both down. In the clock role, enable() adopts one renderer clock and
 * playback parameters are kept in sync between it and the standalone clock. getPositionUs reads
 * the standalone clock when usesActivityClock is set and the adopted clock otherwise.
 */
package cn.obdador.player;

import android.animation.ValueAnimator;
import android.content.Context;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.util.Clock;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.MediaClock;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.StandaloneMediaClock;

/** 启动动画控制器 */
/* 保存启动页退出动画的状态，同时负责渲染器媒体时钟与独立时钟之间的切换 */
public final class StartupController implements MediaClock {
    /**
     * clock holds either a renderer media clock or the exit ValueAnimator. activity holds an
     * application Context, a StandaloneMediaClock or a MainActivity, depending on the constructor. Each
     * method's cast assumes the matching constructor.
     */
    public Object clock;
    /**
     * Holds the media source, renderer source or SplashScreen given to the constructor; none of
     * this class's methods read it.
     */
    public Object source;
    public final Object activity;
    /**
     * Holds the SplashScreenViewProvider during the splash fade, or the renderer whose clock
     * enable() adopted.
     */
    public Object pendingHolder;
    public boolean usesActivityClock;
    /**
     * Checked by onSplashScreenExit; when true, the fade is skipped and reset() runs at once.
     */
    public boolean finished;

    public static boolean sEnabled;

    public StartupController(Context context, Object mediaSource) {
        this.activity = context.getApplicationContext();
        this.source = mediaSource;
        // clock starts as Clock.DEFAULT here, so it is non-null from the outset.
        this.clock = Clock.DEFAULT;
    }

    public StartupController(Object rendererSource, Clock clock) {
        this.source = rendererSource;
        this.activity = new StandaloneMediaClock(clock);
        // With this flag set, getPositionUs reads the standalone clock and
        // hasSkippedSilenceSinceLastCall returns false.
        usesActivityClock = true;
    }

    /**
     * clock and pendingHolder stay null until onSplashScreenExit fills them.
     */
    public StartupController(MainActivity activity, SplashScreen holder, boolean usesActivityClock) {
        this.activity = activity;
        this.source = holder;
        this.usesActivityClock = usesActivityClock;
    }

    /**
     * Only one renderer media clock may be enabled; a different second one throws an unexpected
     * ExoPlaybackException. Enabling the same clock again does nothing. A newly adopted clock receives the
     * standalone clock's current parameters.
     */
    public void enable(Renderer renderer) throws ExoPlaybackException {
        MediaClock mediaClock = renderer.getMediaClock();
        if (mediaClock != null && mediaClock != clock) {
            if (clock != null) {
                IllegalStateException error =
                        new IllegalStateException("Multiple renderer media clocks enabled.");
                throw ExoPlaybackException.createForUnexpected(error, 1000);
            }
            clock = mediaClock;
            pendingHolder = renderer;
            PlaybackParameters parameters = ((StandaloneMediaClock) activity).getPlaybackParameters();
            mediaClock.setPlaybackParameters(parameters);
        }
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        // The renderer clock may not take the requested parameters exactly, so the value it
        // reports back is what the standalone clock stores. With no renderer clock, the request is
        // stored as given.
        if (clock != null) {
            ((MediaClock) clock).setPlaybackParameters(playbackParameters);
            playbackParameters = ((MediaClock) clock).getPlaybackParameters();
        }
        ((StandaloneMediaClock) activity).setPlaybackParameters(playbackParameters);
    }

    public void reset() {
        ValueAnimator animator = (ValueAnimator) clock;
        // Both fields are nulled before the animator and provider are touched, so a second call
        // does nothing.
        clock = null;
        if (animator != null) {
            // Listeners are removed before cancel(), because cancel() reports cancel and end to
            // attached listeners and would otherwise trigger SplashFadeEndListener during
            // teardown.
            animator.removeAllUpdateListeners();
            animator.removeAllListeners();
            animator.cancel();
        }

        SplashScreenViewProvider holder = (SplashScreenViewProvider) pendingHolder;
        pendingHolder = null;
        if (holder != null) {
            holder.remove();
        }
    }

    @Override
    public boolean hasSkippedSilenceSinceLastCall() {
        if (usesActivityClock) {
            return false;
        } else {
            MediaClock mediaClock = (MediaClock) clock;
            return mediaClock.hasSkippedSilenceSinceLastCall();
        }
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        // Once a renderer clock is adopted it supplies the parameters; otherwise the standalone
        // clock answers.
        if (clock != null) {
            return ((MediaClock) clock).getPlaybackParameters();
        } else {
            return ((StandaloneMediaClock) activity).getPlaybackParameters();
        }
    }

    @Override
    public long getPositionUs() {
        if (usesActivityClock) {
            return ((StandaloneMediaClock) activity).getPositionUs();
        } else {
            MediaClock mediaClock = (MediaClock) clock;
            return mediaClock.getPositionUs();
        }
    }
}
