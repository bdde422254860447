/*
 * Handles Handler messages for one of three owners picked by kind. Kind 0 flushes the pending flag
 * sets that BackgroundTask kind 0 collects, reporting each to a ResultCallback. Kind 1 drives a
 * download session: message 1 prepares the task, and message 2 releases the session and reports an
 * IOException on the task's callback handler. Any other kind updates a download manager's list and
 * counters from messages 1 to 3 and notifies its listeners.
 */
package app.async;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import app.flags.EventFlags;
import app.flags.EventFlagsBuilder;
import app.media.MediaException;

import app.offline.DownloadManagerState;
import app.offline.Download;
import app.offline.DownloadSession;
import app.offline.DownloadTask;
import app.offline.DownloadUpdate;
import app.offline.DownloadListener;

public final class MessageHandler implements Handler.Callback {
    public final int kind;
    public final Object target;

    public MessageHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean handleMessage(Message message) {
        int kind = this.kind;
        boolean handled = false; Object target = this.target;
        switch (kind) {
            case 0: {
                ListenerRegistry holder = (ListenerRegistry) target;
                for (RunnableClickListener entry : (CopyOnWriteArraySet<RunnableClickListener>)
                        holder.listeners) {
                    ResultCallback callback = holder.callback;
                    // Builds the collected flags, then resets the builder and pending mark before
                    // the callback, so flags added afterwards start a fresh batch.
                    if (!entry.released && entry.pending) {
                        EventFlags result = entry.flags.build();
                        entry.flags = new EventFlagsBuilder();
                        entry.pending = false;
                        callback.onResult(entry.listener, result);
                    }
                    // Stops early when another flush message is queued; entries not reached keep
                    // their pending mark for that pass.
                    if (holder.handlerWrapper.handler.hasMessages(1)) break;
                }
                return true;
            }
            case 1: {
                DownloadSession session = (DownloadSession) target;
                DownloadTask task = session.task;
                boolean released = session.released;
                // A released session handles nothing, and handleMessage returns false.
                boolean ok = !released;
                if (ok) {
                    int what = message.what;
                    if (what != 1) {
                        if (what != 2) {
                            return handled;
                        }
                        // ok already implies not released, so this always marks the session
                        // released and sends message 4 to the worker; later messages are then
                        // ignored.
                        if (!released) {
                            session.released = true;
                            session.workerHandler.sendEmptyMessage(4);
                        }
                        Object obj = message.obj;
                        String tag = DownloadConstants.TAG;
                        IOException error = (IOException) obj;
                        Handler handler = task.callbackHandler;
                        // Reports the error on the task's own callback handler rather than this
                        // one.
                        handler.post(new androidx.activity.DeferredAction(task, error, 22));
                    } else {
                        try {
                            // lets the compiler accept the catch below
                            if (false) {
                                throw (MediaException) null;
                            }
                            DownloadTask.prepare(task);
                        } catch (MediaException ex) {
                            // Turns a prepare failure into message 2 on the session handler, so
                            // the release path above handles it.
                            session.handler.obtainMessage(2, new IOException(ex)).sendToTarget();
                        }
                    }
                    handled = true;
                }
                return handled;
            }
            default: {
                DownloadManagerState manager = (DownloadManagerState) target;
                CopyOnWriteArraySet listeners = manager.listeners;
                int what = message.what;
                if (what != 1) {
                    if (what != 2) {
                        if (what != 3) {
                            // Unknown message codes are treated as a programming error.
                            throw new IllegalStateException();
                        }
                        DownloadUpdate obj = (DownloadUpdate) message.obj;
                        // Exposes a read-only view of the new list; checkStateChanged runs before
                        // the listeners so its result can trigger one state notification
                        // afterwards.
                        manager.downloads = Collections.unmodifiableList(obj.downloads);
                        Download download = obj.download;
                        boolean wasActive = manager.checkStateChanged();
                        // updated selects between an update and a removal callback for the single
                        // download carried in the message.
                        if (obj.updated) {
                            for (DownloadListener listener : (CopyOnWriteArraySet<DownloadListener>)
                                    listeners) {
                                listener.onDownloadUpdated(manager, download);
                            }
                        } else {
                            for (DownloadListener listener : (CopyOnWriteArraySet<DownloadListener>)
                                    listeners) {
                                listener.onDownloadRemoved(download);
                            }
                        }
                        if (wasActive) {
                            manager.notifyStateChanged();
                        }
                    } else {
                        int arg1 = message.arg1;
                        int arg2 = message.arg2;
                        // arg1 is subtracted from the pending count and arg2 replaces the active
                        // count; e.g. pendingCount 3 with arg1 3 and arg2 0 leaves 0, so listeners
                        // get onIdle.
                        int remaining = manager.pendingCount -= arg1;
                        manager.activeCount = arg2;
                        if (arg2 == 0 && remaining == 0) {
                            for (DownloadListener listener : (CopyOnWriteArraySet<DownloadListener>)
                                    listeners) {
                                listener.onIdle();
                            }
                        }
                    }
                } else {
                    List obj = (List) message.obj;
                    // Message 1 carries the initial list and marks the manager initialized before
                    // the listeners hear onInitialized.
                    manager.initialized = true;
                    manager.downloads = Collections.unmodifiableList(obj);
                    boolean wasActive = manager.checkStateChanged();
                    for (DownloadListener listener : (CopyOnWriteArraySet<DownloadListener>)
                            listeners) {
                        listener.onInitialized(manager);
                    }
                    if (wasActive) {
                        manager.notifyStateChanged();
                    }
                }
                return true;
            }
        }
    }
}
