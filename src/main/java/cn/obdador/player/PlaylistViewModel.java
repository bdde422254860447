/*
 * Holds the playlist dialog's state across configuration changes, plus the static executors and
 * permit pool shared by all playlist loads. cancelLoad detaches the current loader before
 * cancelling it, then resets state, items and message and redraws through the controller.
 */
package cn.obdador.player;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.ViewModel;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class PlaylistViewModel extends ViewModel {
    /**
     * One thread and a one-slot queue with AbortPolicy: a third task submitted while one runs and
     * one waits is rejected with RejectedExecutionException.
     */
    public static final ThreadPoolExecutor parseExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue(1), new NamedThreadFactory(2), new ThreadPoolExecutor.AbortPolicy());
    /**
     * At most four loads hold a permit at once.
     */
    public static final Semaphore loadPermits = new Semaphore(4);
    public static final ThreadPoolExecutor ioExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue(4), new NamedThreadFactory(3), new ThreadPoolExecutor.AbortPolicy());
    public static final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(4));

    static {
        // Cancelled timeouts leave the queue at once instead of waiting out their delay.
        scheduler.setRemoveOnCancelPolicy(true);
    }

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public PlaylistLoader loader;
    public MainPlaylistCallback controller;
    public int state = 1;
    public List items = Collections.EMPTY_LIST;
    public String message = "";

    @Override
    public final void onCleared() {
        // Cleared first so the reset in cancelLoad notifies no controller.
        controller = null;
        cancelLoad();
    }

    public final void cancelLoad() {
        PlaylistLoader current = loader;
        loader = null;
        if (current != null) current.cancel();
        state = 1;
        items = Collections.EMPTY_LIST;
        message = "";
        notifyController();
    }

    public final void notifyController() {
        MainPlaylistCallback target = controller;
        if (target != null) target.showPlaylistDialog();
    }
}
