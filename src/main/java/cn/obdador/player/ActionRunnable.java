/*
 * Defers one of five pieces of work, chosen by `type`, and carries up to three untyped payloads
 * that run() casts back for that branch. Branch 2 is the background half of TaskExecutor.submit:
 * it runs an IoTask on the worker thread and posts a ResultDelivery to the main handler. The other
 * branches do UI-side follow-ups: a confirmation dialog, a guarded scroll-state restore, playback
 * error classification and recovery, and publishing a playlist load result. Branches 1, 3 and 4
 * first check that their target is still current, so a late run does nothing on a stale screen,
 * player or loader.
 */
package cn.obdador.player;

import android.app.AlertDialog;
import android.os.Parcelable;
import android.util.Pair;
import android.view.AttachedSurfaceControl;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.window.SurfaceSyncGroup;

import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException;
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
     * Branch selector from 0 to 4; any other value makes run() do nothing.
     */
    public final int type;
    /**
     * The class each slot holds depends on `type`, and a mismatch fails with ClassCastException
     * when run() casts it.
     */
    public final Object first;
    public final Object third;
    public final Object second;

    /**
     * Builds a branch 2 runnable for TaskExecutor.submit: first is the cancel handle, second the
     * task, third the reference later handed to ResultDelivery.
     */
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
                final DownloadActivity downloadActivity = (DownloadActivity)this.first;
                final JSONObject json = (JSONObject)this.second;
                final String s = (String)this.third;
                // The message uses the record's "title" with a fixed fallback. The negative button
                // has no listener and only dismisses; the positive button passes the activity and
                // the string to MultiDialogClickListener with selector 3.
                new AlertDialog.Builder(downloadActivity).setTitle("\u5220\u9664\u672c\u673a\u4e0b\u8f7d\uff1f")
                        .setMessage(json.optString("title", "\u6b64\u89c6\u9891") + "\u7684\u79bb\u7ebf\u6587\u4ef6\u5c06\u88ab\u5220\u9664\u3002")
                        .setNegativeButton("\u53d6\u6d88", null)
                        .setPositiveButton("\u5220\u9664", new MultiDialogClickListener(downloadActivity, s, 3)).show();
                break;
            }
            case 1: {
                final MainActivity mainActivity = (MainActivity)this.first;
                final RecyclerView recyclerView = (RecyclerView)this.second;
                final Parcelable parcelable = (Parcelable)this.third;
                // The saved scroll state is applied only if the activity is still active and still
                // shows that section. Its catalog list must be this same RecyclerView, and that
                // view must have a layout manager. A restore that arrives after a section switch
                // or a rebuilt list is dropped.
                if (mainActivity.isActive() && mainActivity.section.equals("\u7247\u5e93") && mainActivity.catalogRecycler == recyclerView && recyclerView.getLayoutManager() != null) {
                    recyclerView.getLayoutManager().onRestoreInstanceState(parcelable);
                }
                break;
            }
            case 2: {
                final CancellableAction cancellableAction = (CancellableAction)this.first;
                final IoTask ioTask = (IoTask)this.second;
                final AtomicReference reference = (AtomicReference)this.third;
                // A handle cancelled while the task waited in the queue skips all work, including
                // the result post.
                if (!cancellableAction.cancelled) {
                    // This message is the default. Success sets it to null, so ResultDelivery gets
                    // either a result with a null message or a null result with this message.
                    String data = "\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6\u672c\u673a\u4e0b\u8f7d\uff0c\u8bf7\u91cd\u8bd5\u3002";
                    Object run;
                    try {
                        // Cancellation is checked again just before the task starts; returning
                        // here also skips the post.
                        if (cancellableAction.cancelled) {
                            return;
                        }
                        run = ioTask.run();
                        data = null;
                    }
                    catch (Exception ex) {
                        run = null;
                    }
                    // ResultDelivery runs on the main looper, so the outcome is consumed on the UI
                    // thread.
                    TaskExecutor.mainHandler.post(new ResultDelivery(reference, cancellableAction, run, data, 0));
                }
                break;
            }
            case 3: {
                final PlayerEventListener playerEventListener = (PlayerEventListener)this.first;
                final ExoPlayer player = (ExoPlayer)this.second;
                final PlaybackException error = (PlaybackException)this.third;
                final PlayerActivity activity = playerEventListener.activity;
                // Errors from a player the activity has since replaced are ignored, as are errors
                // that arrive while started is false.
                if (activity.player == player && activity.started) {
                    final PlaybackMetrics2 n1 = activity.playbackStats;
                    // This fallback category remains only when there is no HTTP status and the
                    // error code is 2005.
                    int errorCategory = 4;
                    // A non-empty offlineId gives category 8 whatever the cause.
                    if (activity.offlineId.isEmpty()) {
                        // HTTP status of the first response-code error in the cause chain, 0 if none.
                        Throwable e = error;
                        int depth = 0;
                        int httpStatus;
                        while (true) {
                            // The walk stops after 12 steps so a cause chain that loops cannot
                            // spin forever.
                            if (e == null || depth >= 12) {
                                httpStatus = 0;
                                break;
                            }
                            if (e instanceof InvalidResponseCodeException) {
                                httpStatus = ((InvalidResponseCodeException)e).responseCode;
                                break;
                            }
                            depth++;
                            e = e.getCause();
                        }
                        classify: {
                            if (httpStatus != 0) {
                                // A found HTTP status takes priority over errorCode. This call is
                                // the only source of category 2, which triggers the one-shot
                                // reconnect below.
                                errorCategory = ViewPosition.toErrorCategory(httpStatus, true);
                            }
                            else {
                                // Without a status, errorCode decides. For example, 4100 gives 5,
                                // 3002 or 2003 gives 6, 6001 gives 7, 2005 keeps 4, and 2001, 2002
                                // and 1003 give 1.
                                final int i = error.errorCode;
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
                                    if (i != 2001 && i != 2002 && i != 1003) {
                                        // Network failures anywhere in the cause chain count as category 1.
                                        Throwable cause = error.getCause();
                                        int n = 0;
                                        while (true) {
                                            // Any other code gives 9 unless a network exception
                                            // turns up within 12 causes.
                                            if (cause != null && n < 12) {
                                                if (cause instanceof SocketTimeoutException || cause instanceof SocketException || cause instanceof UnknownHostException || cause instanceof EOFException) {
                                                    break;
                                                }
                                                // A throwable that names itself as its own cause
                                                // ends the search with 9 instead of being revisited.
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
                    // The status walk runs again for the recorded value, which is computed even
                    // for offline playback. An offline 404 is recorded with status 404 and
                    // category 8.
                    Throwable e = error;
                    int depth = 0;
                    int errorCausePosition;
                    while (true) {
                        if (e == null || depth >= 12) {
                            errorCausePosition = 0;
                            break;
                        }
                        if (e instanceof InvalidResponseCodeException) {
                            errorCausePosition = ((InvalidResponseCodeException)e).responseCode;
                            break;
                        }
                        depth++;
                        e = e.getCause();
                    }
                    // Recording comes before any recovery, so errors that are then retried still
                    // reach the stats.
                    n1.recordError(errorCategory, errorCausePosition, error.errorCode);
                    // Category 2 gets one immediate reconnect while retryState.top is below 1.
                    // Incrementing top makes a second category-2 error fall through to the error
                    // screen unless top is lowered again.
                    if (errorCategory == 2 && activity.retryState.top < 1) {
                        activity.retryState.top++;
                        activity.scheduleReconnect(0L, true);
                        return;
                    }
                    // Network-class failures first try a switch from the direct route to the relay
                    // URL, then a backoff retry. The error screen is shown only if both decline.
                    if (errorCategory == 1) {
                        if (activity.canPlayDirect()) {
                            if (!activity.canPlayDirect()) {
                                return;
                            }
                            // Order matters. State is saved while the player still exists, then
                            // the pending load is cancelled and the player released. Only after
                            // that does startPlayback run, with resolvedUrl switched to
                            // sourceInfo.first.
                            activity.savePlaybackState();
                            activity.cancelPendingLoad();
                            activity.releasePlayer();
                            activity.directConnect = false;
                            activity.relayFallbackUsed = true;
                            activity.resolvedUrl = (String)activity.sourceInfo.first;
                            n1.logEvent(11, 2L);
                            activity.updateRouteLabel();
                            activity.startPlayback();
                            activity.showStatus("\u76f4\u8fde\u8f83\u6162\uff0c\u6b63\u5728\u5207\u6362\u4e2d\u8f6c\u2026", true, false);
                            return;
                        }
                        if (activity.retryWithBackoff(false)) {
                            return;
                        }
                    }
                    // This is reached for every category other than 1 or 2, and for 1 or 2 when
                    // their recovery path declined.
                    activity.showErrorState(errorCategory);
                }
                break;
            }
            case 4: {
                final PlaylistLoader playlistLoader = (PlaylistLoader)this.first;
                final String state = (String)this.third;
                final List list = (List)this.second;
                // Only the owner's current, uncancelled loader may publish, so a superseded load
                // that finishes late is discarded. Clearing owner.loader marks the load as
                // finished.
                if (playlistLoader.owner.loader == playlistLoader && !playlistLoader.cancelled) {
                    final PlaylistViewModel owner = playlistLoader.owner;
                    owner.loader = null;
                    // A null error means success: state 3 with a read-only view that wraps the
                    // loaded list without copying it. Otherwise the state becomes 4 with the
                    // message, and items is left unchanged.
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
        }
    }

    /**
     * The error goes into third and the items into second, matching how branch 4 of run() reads
     * them.
     */
    public ActionRunnable(final PlaylistLoader loader, final String error, final ArrayList items) {
        this.type = 4;
        this.first = loader;
        this.third = error;
        this.second = items;
    }

    /**
     * The caller must order the payloads the way the chosen branch casts them; for example, type 1
     * needs (MainActivity, RecyclerView, Parcelable).
     */
    public ActionRunnable(final Object first, final Object second, final Object third, final int type) {
        this.type = type;
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
