/*
 * Runs blocking IO tasks one at a time on a single worker thread and sends each outcome back to
 * the main thread. submit() wraps the task in a type 2 ActionRunnable, which runs it and posts a
 * ResultDelivery to mainHandler. The returned CancellableAction links cancellation to a
 * TaskRunnable that shares the same callback reference.
 */
package cn.obdador.player;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public abstract class TaskExecutor
{
    public static final Handler mainHandler;
    public static final ThreadPoolExecutor executor;

    static {
        mainHandler = new Handler(Looper.getMainLooper());
        // One core and one maximum thread with a 16-slot bounded queue allow at most 17 tasks in
        // flight, one running and 16 waiting. A further submit is rejected rather than queued.
        executor = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(16), new NamedThreadFactory(0));
    }

    // Runs the task on the single background worker and returns its cancellable handle.
    public static CancellableAction submit(final String s, final IoTask action, final LoadCallback loadCallback) {
        final CancellableAction a = new CancellableAction();
        final AtomicReference reference = new AtomicReference<>(loadCallback);
        final TaskRunnable r = new TaskRunnable(reference, 7);
        // The cancel hook is registered under the handle's lock, and it runs at once if the handle
        // is already cancelled.
        synchronized (a) {
            if (a.cancelled) {
                r.run();
            }
            else {
                a.onCancel = r;
            }
        }
        final ActionRunnable runnable = (ActionRunnable)(a.token = new ActionRunnable(a, s, action, reference));
        try {
            TaskExecutor.executor.execute(runnable);
            return a;
        }
        catch (RejectedExecutionException ex) {
            // A rejected task still gets an outcome: a null result with a fixed busy message,
            // delivered on the main thread like any other result.
            TaskExecutor.mainHandler.post(new ResultDelivery(reference, a, null, "本机下载正在忙，请稍后重试。", 0));
            return a;
        }
    }
}
