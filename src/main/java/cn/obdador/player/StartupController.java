package cn.obdador.player;

import android.animation.ValueAnimator;
import android.content.Context;

/** 启动动画控制器 */
/* 保存启动页退出动画的状态，同时负责渲染器媒体时钟与独立时钟之间的切换 */
public final class StartupController implements o0.q0_2 {
    /**
     * clock holds either a renderer media clock or the exit ValueAnimator. activity holds an
     * application Context, an o0.n1_2 or a MainActivity, depending on the constructor. Each
     * method's cast assumes the matching constructor.
     */
    public Object clock;
    public Object source;
    public final Object activity;
    public Object pendingHolder;
    public boolean usesActivityClock;
    public boolean finished;

    public static boolean sEnabled;

    public StartupController(Context context, g1.w_2 mediaSource) {
        this.activity = context.getApplicationContext();
        this.source = mediaSource;
        this.clock = h0.y_2.a;
    }

    public StartupController(o0.l0_2 rendererSource, h0.y_2 clock) {
        this.source = rendererSource;
        this.activity = new o0.n1_2(clock);
        usesActivityClock = true;
    }

    public StartupController(MainActivity activity, a2.c_2 holder, boolean usesActivityClock) {
        this.activity = activity;
        this.source = holder;
        this.usesActivityClock = usesActivityClock;
    }

    /**
     * Only one renderer media clock may be enabled; a different second one throws o0.n_2(2, …,
     * 1000). Enabling the same clock again does nothing. A newly adopted clock receives the
     * standalone clock's current parameters.
     */
    public void enable(o0.f_2 renderer) throws o0.n_2 {
        o0.q0_2 mediaClock = renderer.j();
        if (mediaClock != null && mediaClock != clock) {
            if (clock != null) {
                IllegalStateException error =
                        new IllegalStateException("Multiple renderer media clocks enabled.");
                throw new o0.n_2(2, error, 1000);
            }
            clock = mediaClock;
            pendingHolder = renderer;
            e0.s0_2 parameters = ((o0.n1_2) activity).m;
            ((q0.d0_2) mediaClock).b(parameters);
        }
    }

    @Override
    public void b(e0.s0_2 playbackParameters) {
        if (clock != null) {
            ((o0.q0_2) clock).b(playbackParameters);
            playbackParameters = ((o0.q0_2) clock).d();
        }
        ((o0.n1_2) activity).b(playbackParameters);
    }

    /**
     * Both fields are cleared before use, so a repeated reset does nothing. Listeners are removed
     * before cancel, so cancelling fires no end callbacks.
     */
    public void reset() {
        ValueAnimator animator = (ValueAnimator) clock;
        clock = null;
        if (animator != null) {
            animator.removeAllUpdateListeners();
            animator.removeAllListeners();
            animator.cancel();
        }

        a2.c_2 holder = (a2.c_2) pendingHolder;
        pendingHolder = null;
        if (holder != null) {
            ((t2.z_2) holder.i).C();
        }
    }

    @Override
    public boolean a() {
        // With usesActivityClock false, clock must be non-null here and in e().
        if (usesActivityClock) {
            return false;
        } else {
            o0.q0_2 mediaClock = (o0.q0_2) clock;
            return mediaClock.a();
        }
    }

    @Override
    public e0.s0_2 d() {
        if (clock != null) {
            return ((o0.q0_2) clock).d();
        } else {
            return ((o0.n1_2) activity).m;
        }
    }

    @Override
    public long e() {
        if (usesActivityClock) {
            return ((o0.n1_2) activity).e();
        } else {
            o0.q0_2 mediaClock = (o0.q0_2) clock;
            return mediaClock.e();
        }
    }
}
