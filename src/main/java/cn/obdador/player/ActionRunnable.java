package cn.obdador.player;

import android.app.AlertDialog;
import android.os.Parcelable;
import android.util.Pair;
import android.view.AttachedSurfaceControl;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.window.SurfaceSyncGroup;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import java.io.EOFException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

// One Runnable for several deferred actions; `type` selects the branch in run().
public final class ActionRunnable implements Runnable
{
    /**
     * Selects the branch in run(). first, second and third hold that branch's arguments and are
     * cast there, so a mismatched set throws ClassCastException only when run.
     */
    public final int type;
    public final Object first;
    public final Object third;
    public final Object second;

    public ActionRunnable(final CancellableAction action, final String s, final IoTask task, final AtomicReference reference) {
        this.type = 2;
        this.first = action;
        this.second = task;
        this.third = reference;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                // Asks for confirmation before the offline file is deleted. The message uses a
                // fixed fallback when the JSON has no "title".
                final DownloadActivity downloadActivity = (DownloadActivity)this.first;
                final JSONObject json = (JSONObject)this.second;
                final String s = (String)this.third;
                final int flags = DownloadActivity.FLAGS;
                new AlertDialog.Builder(downloadActivity).setTitle("\u5220\u9664\u672c\u673a\u4e0b\u8f7d\uff1f")
                        .setMessage(json.optString("title", "\u6b64\u89c6\u9891") + "\u7684\u79bb\u7ebf\u6587\u4ef6\u5c06\u88ab\u5220\u9664\u3002")
                        .setNegativeButton("\u53d6\u6d88", null)
                        .setPositiveButton("\u5220\u9664", new MultiDialogClickListener(downloadActivity, s, 3)).show();
                break;
            }
            case 1: {
                // Scroll state is restored only if the UI is ready, the same tab is shown and
                // libraryList is still this RecyclerView. A late post therefore never scrolls a
                // replaced list.
                final MainActivity mainActivity = (MainActivity)this.first;
                final RecyclerView recyclerView = (RecyclerView)this.second;
                final Parcelable parcelable = (Parcelable)this.third;
                final int defaultFlag = MainActivity.DEFAULT_FLAG;
                if (mainActivity.isUiReady() && mainActivity.currentTab.equals("\u7247\u5e93") && mainActivity.libraryList == recyclerView && recyclerView.getLayoutManager() != null) {
                    recyclerView.getLayoutManager().onRestoreInstanceState(parcelable);
                }
                break;
            }
            case 2: {
                // Runs on the TaskExecutor worker. data starts as the failure message and is
                // cleared only on success, so the callback gets either a result and null, or null
                // and the message.
                final CancellableAction cancellableAction = (CancellableAction)this.first;
                final IoTask ioTask = (IoTask)this.second;
                final AtomicReference reference = (AtomicReference)this.third;
                // A task cancelled before it starts posts nothing.
                if (!cancellableAction.cancelled) {
                    String data = "\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6\u672c\u673a\u4e0b\u8f7d\uff0c\u8bf7\u91cd\u8bd5\u3002";
                    Object run;
                    try {
                        if (cancellableAction.cancelled) {
                            return;
                        }
                        run = ioTask.run();
                        data = null;
                    }
                    catch (Exception ex) {
                        // Any Exception from the task becomes a null result, and the message is
                        // kept.
                        run = null;
                    }
                    // The outcome is delivered on the main thread, never on the worker.
                    TaskExecutor.mainHandler.post(new MediaCallbackRunnable(reference, cancellableAction, run, data, 0));
                }
                break;
            }
            case 3: {
                // Player error: classifies it, records it, then reconnects, switches to the relay,
                // retries with backoff or shows the error screen.
                final PlayerEventListener playerEventListener = (PlayerEventListener)this.first;
                final ExoPlayer player = (ExoPlayer)this.second;
                final e0.r0_2 error = (e0.r0_2)this.third;
                final PlayerActivity activity = playerEventListener.activity;
                // Errors from a player that has since been replaced or is no longer active are
                // ignored.
                if (activity.player == player && activity.playerActive) {
                    final PlaybackMetrics2 n1 = activity.metrics;
                    int errorCategory = 4;
                    // Offline playback always uses category 8. Classification by status or code
                    // applies only when offlineId is empty.
                    if (activity.offlineId.isEmpty()) {
                        // HTTP status of the first response-code error in the cause chain, 0 if none.
                        Throwable e = error;
                        int depth = 0;
                        int httpStatus;
                        while (true) {
                            // The walk stops after 12 links, so a cyclic cause chain cannot loop
                            // forever.
                            if (e == null || depth >= 12) {
                                httpStatus = 0;
                                break;
                            }
                            if (e instanceof k0.z_2) {
                                httpStatus = ((k0.z_2)e).l;
                                break;
                            }
                            depth++;
                            e = e.getCause();
                        }
                        classify: {
                            if (httpStatus != 0) {
                                // A response status, when one is found, decides the category
                                // before the error code is looked at.
                                errorCategory = ViewPosition.toErrorCategory(httpStatus, true);
                            }
                            else {
                                final int i = error.i;
                                // Otherwise the error code decides: 4000-5999 gives 5, 3000-3999
                                // and 2003 give 6, 6000-6999 give 7, 2005 keeps 4, and 2001, 2002
                                // and 1003 give 1.
                                if (i >= 4000 && i < 6000) {
                                    errorCategory = 5;
                                }
                                else if ((i >= 3000 && i < 4000) || i == 2003) {
                                    errorCategory = 6;
                                }
                                else if (i >= 6000 && i < 7000) {
                                    errorCategory = 7;
                                }
                                else if (i != 2005) {
                                    // Any other code gives 1 when a socket, unknown-host or EOF
                                    // exception lies within 12 links of the cause chain, and 9
                                    // otherwise.
                                    if (i != 2001 && i != 2002 && i != 1003) {
                                        // Network failures anywhere in the cause chain count as category 1.
                                        Throwable cause = error.getCause();
                                        int n = 0;
                                        while (true) {
                                            if (cause != null && n < 12) {
                                                if (cause instanceof SocketTimeoutException || cause instanceof SocketException || cause instanceof UnknownHostException || cause instanceof EOFException) {
                                                    break;
                                                }
                                                // A throwable that is its own cause ends the walk as
                                                // "not found".
                                                if (cause.getCause() != cause) {
                                                    n++;
                                                    cause = cause.getCause();
                                                    continue;
                                                }
                                            }
                                            errorCategory = 9;
                                            break classify;
                                        }
                                    }
                                    errorCategory = 1;
                                }
                            }
                        }
                    }
                    else {
                        errorCategory = 8;
                    }
                    // This repeats the search above because the first one runs only for online
                    // playback, so offline errors report the status too (0 if none).
                    Throwable e = error;
                    int depth = 0;
                    int errorCausePosition;
                    while (true) {
                        if (e == null || depth >= 12) {
                            errorCausePosition = 0;
                            break;
                        }
                        if (e instanceof k0.z_2) {
                            errorCausePosition = ((k0.z_2)e).l;
                            break;
                        }
                        depth++;
                        e = e.getCause();
                    }
                    n1.nativePushError(errorCategory, errorCausePosition, error.i);
                    // Category 2 can only come from toErrorCategory here. It reconnects at once
                    // only while retryState.top is below 1, and each reconnect raises top.
                    if (errorCategory == 2 && activity.retryState.top < 1) {
                        activity.retryState.top++;
                        activity.scheduleReconnect(0L, true);
                        return;
                    }
                    if (errorCategory == 1) {
                        // Category 1 with direct play available restarts over the relay URL from
                        // sourceInfo. State is saved before the player is released, and the route
                        // flags are set before startPlayback.
                        if (activity.canPlayDirect()) {
                            if (!activity.canPlayDirect()) {
                                return;
                            }
                            activity.savePlaybackState();
                            activity.cancelPendingLoad();
                            activity.releasePlayer();
                            activity.directConnect = false;
                            activity.relayFallbackUsed = true;
                            activity.resolvedUrl = (String)activity.sourceInfo.j;
                            n1.logEvent(11, 2L);
                            activity.updateRouteLabel();
                            activity.startPlayback();
                            activity.showStatus("\u76f4\u8fde\u8f83\u6162\uff0c\u6b63\u5728\u5207\u6362\u4e2d\u8f6c\u2026", true, false);
                            return;
                        }
                        // A true result means a backoff retry was taken, and no error screen is
                        // shown.
                        if (activity.retryWithBackoff(false)) {
                            return;
                        }
                    }
                    // Every path that neither reconnected nor switched routes ends here.
                    activity.showErrorState(errorCategory);
                }
                break;
            }
            case 4: {
                final PlaylistLoader playlistLoader = (PlaylistLoader)this.first;
                final String state = (String)this.third;
                final List list = (List)this.second;
                // Only the loader still installed on its owner and not cancelled may publish.
                // Results from a superseded loader are dropped.
                if (playlistLoader.owner.loader == playlistLoader && !playlistLoader.cancelled) {
                    final PlaylistViewModel owner = playlistLoader.owner;
                    owner.loader = null;
                    // A null error means success: state 3 with an unmodifiable view of the list.
                    // Otherwise state 4 with the message. loader is cleared before
                    // notifyController runs.
                    if (state == null) {
                        owner.state = 3;
                        owner.items = Collections.unmodifiableList(list);
                    }
                    else {
                        owner.state = 4;
                        owner.message = state;
                    }
                    playlistLoader.owner.notifyController();
                }
                break;
            }
            case 5: {
                final t2.z_2 holder = (t2.z_2)this.first;
                final e0.p_2 format = (e0.p_2)this.second;
                final o0.h_2 evaluation = (o0.h_2)this.third;
                final g1.g0_2 listener = (g1.g0_2)holder.j;
                final String tag = h0.d0_2.a;
                listener.e(format, evaluation);
                break;
            }
            case 6: {
                final i3.y_2 future = (i3.y_2)this.first;
                final i3.e0_2 result = (i3.e0_2)this.second;
                final i3.q_2 function = (i3.q_2)this.third;
                Object value;
                try {
                    // Cancellation of the source is passed on as cancel(false). An
                    // ExecutionException is unwrapped to its cause, or passed as is when it has
                    // none.
                    value = android.support.v4.media.session.b_2.p(future);
                }
                catch (CancellationException ex) {
                    result.cancel(false);
                    return;
                }
                catch (ExecutionException ex) {
                    final Throwable cause = ex.getCause();
                    result.l(cause != null ? cause : ex);
                    return;
                }
                catch (RuntimeException | Error ex) {
                    result.l(ex);
                    return;
                }
                // Anything the function throws is routed to result the same way as a source
                // failure.
                try {
                    result.m(function.apply(value));
                }
                catch (Throwable ex) {
                    result.l(ex);
                }
                break;
            }
            case 7: {
                final i3.p_2 future = (i3.e0_2)this.first;
                final s0.p_2 task = (s0.p_2)this.second;
                final s2.p1 value = (s2.p1)this.third;
                try {
                    if (!(future.i instanceof i3.a_2)) {
                        task.run();
                        future.k(value);
                    }
                }
                catch (Throwable ex) {
                    future.l(ex);
                }
                break;
            }
            case 8: {
                final o0.t0_2 tracker = (o0.t0_2)this.first;
                final e3.f0_2 builder = (e3.f0_2)this.second;
                final a1.i0_2 periodId = (a1.i0_2)this.third;
                final p0.f_2 c = tracker.c;
                final e3.z0_2 z0 = builder.f();
                final e4.e0_2 a = c.d;
                final e0.y0_2 g = c.g;
                // getClass() is called only to throw NullPointerException on a null value.
                g.getClass();
                a.getClass();
                a.c = e3.i0_2.j(z0);
                // The first element and periodId are stored only for a non-empty list.
                if (!z0.isEmpty()) {
                    a.f = (a1.i0_2)z0.get(0);
                    periodId.getClass();
                    a.g = periodId;
                }
                // e is computed only while it is still unset.
                if ((a1.i0_2)a.e == null) {
                    a.e = e4.e0_2.d(g, (e3.i0_2)a.c, (a1.i0_2)a.f, (e0.e1_2)a.b);
                }
                a.l(g.t0());
                break;
            }
            case 9: {
                final o0.a1_2 holder = (o0.a1_2)this.first;
                final Pair pair = (Pair)this.second;
                final Exception ex = (Exception)this.third;
                holder.b.h.o((Integer)pair.first, (a1.i0_2)pair.second, ex);
                break;
            }
            case 10: {
                final t2.z_2 holder = (t2.z_2)this.first;
                final e0.p_2 format = (e0.p_2)this.second;
                final o0.h_2 evaluation = (o0.h_2)this.third;
                final q0.k_2 listener = (q0.k_2)holder.j;
                final String tag = h0.d0_2.a;
                listener.F(format, evaluation);
                break;
            }
            case 11: {
                final r0.m_2 m = (r0.m_2)this.first;
                final Object target = this.second;
                final Exception ex = (Exception)this.third;
                ((r0.n_2)target).o(m.a, m.b, ex);
                break;
            }
            case 12: {
                final s2.x_2 x = (s2.x_2)this.first;
                final s2.s_2 s = (s2.s_2)this.second;
                final KeyEvent keyEvent = (KeyEvent)this.third;
                final s2.b0_2 b = x.b;
                if (b.i(s)) {
                    b.b(keyEvent, false, false);
                }
                else {
                    final s2.m0_2 h = b.h;
                    final t2.b0_2 a = s.a;
                    a.getClass();
                    h.getClass();
                    h.G(1, new s2.e0_2(h, 7), a, true);
                }
                // x.a is cleared on both branches.
                x.a = null;
                break;
            }
            case 13: {
                final s2.b0_2 b = (s2.b0_2)this.first;
                final s2.o0_2 o = (s2.o0_2)this.second;
                final s2.t_2 t = (s2.t_2)this.third;
                if (!b.j()) {
                    final s2.i1_2 target = b.t;
                    o.getClass();
                    n4.l_2.N(target, t);
                }
                break;
            }
            // Handles every type value not matched above.
            default: {
                final u2.c0_2 c0 = (u2.c0_2)this.first;
                final SurfaceView surfaceView = (SurfaceView)this.second;
                final androidx.activity.j_2 callback = (androidx.activity.j_2)this.third;
                c0.getClass();
                final AttachedSurfaceControl rootSurfaceControl = surfaceView.getRootSurfaceControl();
                // getRootSurfaceControl returns null when the view is not attached. In that case
                // nothing is added and callback does not run.
                if (rootSurfaceControl != null) {
                    final SurfaceSyncGroup group = q0.u_2.c();
                    c0.i = group;
                    h0.e_2.g(group.add(rootSurfaceControl, new TransactionReadyRunnable(3)));
                    callback.run();
                    p0.j_2.r(rootSurfaceControl, a3.a_2.d());
                }
                break;
            }
        }
    }

    /**
     * Type 4 result: the items go into second and the error into third, the order case 4 reads
     * them in.
     */
    public ActionRunnable(final PlaylistLoader loader, final String error, final ArrayList items) {
        this.type = 4;
        this.first = loader;
        this.third = error;
        this.second = items;
    }

    /**
     * The caller picks the type and must supply the objects that branch casts.
     */
    public ActionRunnable(final Object first, final Object second, final Object third, final int type) {
        this.type = type;
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
