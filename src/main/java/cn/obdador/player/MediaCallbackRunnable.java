/*
 * Runs one of several deferred callbacks chosen by kind, so a single Runnable type can carry up to
 * four captured objects to a handler or executor. run casts target, first, second and third to the
 * types its branch expects, so each kind must be paired with matching objects or the cast fails
 * when the task runs. Kinds 0 and 1 deliver a result at most once per shared callback reference,
 * kind 2 releases an audio track and lowers a shared count, and kind 3 acts under a lock. Kind 4
 * builds media session queue entries once every item has reported, kind 5 answers a controller
 * connection request, and kind 6 and the default branch skip their action when listener.j()
 * returns true.
 */
package cn.obdador.player;

import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class MediaCallbackRunnable implements Runnable {
    /**
     * Selects the branch in run; any value other than 0 to 6 takes the default branch.
     */
    public final int kind;

    /**
     * Captured arguments whose types depend on kind; run casts them without checking.
     */
    public final Object target;
    public final Object first;
    public final Object second;
    public final Object third;

    public MediaCallbackRunnable(
        final Object target,
        final Object first,
        final Object second,
        final Object third,
        final int kind
    ) {
        this.kind = kind;
        this.target = target;

        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {

        switch(this.kind) {
            case 0: {
                final AtomicReference<DownloadCallback> callbackRef = (AtomicReference<DownloadCallback>) this.target;
                final CancelToken tokenRef = (CancelToken) this.first;
                final Object result = this.second;
                final String message = (String) this.third;
                // getAndSet(null) clears the shared reference before the cancel check, so among
                // tasks sharing it only the first to run can deliver, and a cancelled run still
                // prevents later deliveries.
                final DownloadCallback callback = callbackRef.getAndSet(null);
                if (!tokenRef.cancelled && callback != null) {
                    callback.onResult(result, message);
                }
                break;
            }

            case 1: {
                final AtomicReference<CacheStatusCallback> callbackRef = (AtomicReference<CacheStatusCallback>) this.target;
                final CancelToken tokenRef = (CancelToken) this.first;
                final Object result = this.second;
                final String message = (String) this.third;
                // Same once-only delivery as kind 0, here for cache status results.
                final CacheStatusCallback callback = callbackRef.getAndSet(null);
                if (!tokenRef.cancelled && callback != null) {
                    callback.updateCacheInfo(result, message);
                }
                break;
            }

            case 2: {
                final AudioTrack track = (AudioTrack) this.target;
                final a2.c_2 owner = (a2.c_2) this.first;
                final Handler handler = (Handler) this.second;
                final q0.l_2 listener = (q0.l_2) this.third;
                // The track is flushed and released first; the finally block still posts and
                // updates the count if either call throws.
                try {
                  track.flush();
                  track.release();
                } finally {
                  // Posts only when an owner was given and the handler's looper thread is still
                  // alive, so nothing is queued to a dead thread.
                  if (owner != null && handler.getLooper().getThread().isAlive()) {
                    handler.post(new a1.p0_2(owner, listener, 28));
                  }
                  // The count is decremented under the n0 lock; the run that brings it to zero
                  // calls shutdown on o0 and sets it to null.
                  synchronized (q0.b0_2.n0) {
                    q0.b0_2.p0_3--;
                    if (q0.b0_2.p0_3 == 0) {
                      q0.b0_2.o0.shutdown();
                      q0.b0_2.o0 = null;
                    }
                  }
                }

                break;
            }

            case 3: {
                final a1.d1_2 host = (a1.d1_2) this.target;
                final AtomicBoolean cancelled = (AtomicBoolean) this.first;
                final s2.f_2 request = (s2.f_2) this.second;
                final AtomicBoolean handled = (AtomicBoolean) this.third;

                // The cancelled check and the call to host.h happen while holding host.j, so they
                // cannot interleave with other code synchronized on that object; an already
                // cancelled request is only marked handled.
                synchronized (host.j) {
                    if (!cancelled.get()) {
                        host.h(request);
                    }
                    else {
                        handled.set(true);
                    }
                }

                break;
            }

            case 4: {
                final s2.k0_2 builder = (s2.k0_2) this.target;
                final AtomicInteger pendingCount = (AtomicInteger) this.first;
                final ArrayList<e0.i0_2> items = (ArrayList<e0.i0_2>) this.second;
                final ArrayList<i3.y_2> itemFutures = (ArrayList<i3.y_2>) this.third;

                // Every task of a batch shares pendingCount, and only the one that brings it to
                // items.size() builds the queue: with three items the third run builds it and the
                // first two do nothing.
                if (pendingCount.incrementAndGet() == items.size()) {
                    final ArrayList<t2.w_2> queueItems = new ArrayList<>();
                    // Futures are read by the same index as items, so itemFutures must not be
                    // longer than items; a null future leaves that entry without artwork.
                    for (int index = 0; index < itemFutures.size(); index++) {
                        final i3.y_2 future = itemFutures.get(index);
                        Bitmap bitmap = null;
                        if (future != null) {
                            // A failed or cancelled artwork load is logged and the entry is still
                            // added without a bitmap.
                            try {
                                bitmap = (Bitmap) android.support.v4.media.session.b_2.p(future);
                            } catch (final CancellationException | ExecutionException error) {
                                synchronized (h0.b_2.b) {
                                    Log.d("MediaSessionLegacyStub", h0.b_2.a("Failed to get bitmap", error));
                                }
                            }
                        }

                        final e0.i0_2 source = items.get(index);
                        final int flags = s2.l_2.a;
                        // An empty media id is passed on as null.
                        String mediaId = source.a.equals("") ? null : source.a;
                        final e0.l0_2 metadata = source.d;
                        final Bitmap artworkData = bitmap != null ? bitmap : null;
                        
                        Bundle extras = metadata.I;
                        final CharSequence title = metadata.a;
                        CharSequence subtitle = metadata.f;
                        final AbstractCollection tags = metadata.J;
                        final Integer mediaType = metadata.H;
                        final Integer folderType = metadata.p;
                        if (extras != null) {
                            // The metadata bundle is copied before keys are added, so the source
                            // metadata is not modified.
                            extras = new Bundle(extras);
                        }
                        // A folder type of -1 counts as absent; a new extras bundle is created
                        // only when there is a folder type, a media type or a tag to put in it.
                        final int hasFolderType = (folderType != null && folderType != -1) ? 1 : 0;
                        final int hasMediaType = mediaType != null ? 1 : 0;
                        if (hasFolderType != 0 || hasMediaType != 0) {
                            if (extras == null) {
                                extras = new Bundle();
                            }
                            if (hasFolderType != 0) {
                                folderType.getClass();
                                extras.putLong("android.media.extra.BT_FOLDER_TYPE", s2.l_2.a(folderType));
                            }
                            if (hasMediaType != 0) {
                                mediaType.getClass();
                                extras.putLong("androidx.media3.session.EXTRAS_KEY_MEDIA_TYPE_COMPAT", mediaType.intValue());
                            }
                        }
                        // Non-empty tags become the custom browser action id list; tags must not
                        // be null, since isEmpty is called on it directly.
                        if (!tags.isEmpty()) {
                            if (extras == null) {
                                extras = new Bundle();
                            }
                            extras.putStringArrayList("androidx.media.utils.extras.CUSTOM_BROWSER_ACTION_ID_LIST", new ArrayList(tags));
                        }

                        CharSequence displayTitle = metadata.e;
                        CharSequence description;
                        if (displayTitle == null) {
                            // Fill up to three text lines from the first non-empty metadata values.
                            final CharSequence[] values = new CharSequence[3];
                            int valueCount = 0;
                            // Keys are taken in array order and unknown keys give nothing; if the
                            // keys reached give "A", an empty value, "B" and "C", the lines become
                            // A, B and C, and later keys are not read.
                            for (int keyIndex = 0; valueCount < values.length && keyIndex < t2.o_2.l.length; ) {
                                final String key = t2.o_2.l[keyIndex++];
                                CharSequence value = null;
                                switch (key) {
                                    case "android.media.metadata.ARTIST":
                                        value = metadata.b;
                                        break;
                                    case "android.media.metadata.WRITER":
                                        value = metadata.z;
                                        break;
                                    case "android.media.metadata.DISPLAY_SUBTITLE":
                                        value = subtitle;
                                        break;
                                    case "android.media.metadata.COMPOSER":
                                        value = metadata.A;
                                        break;
                                    case "android.media.metadata.ALBUM":
                                        value = metadata.c;
                                        break;
                                    case "android.media.metadata.TITLE":
                                        value = title;
                                        break;
                                    case "android.media.metadata.ALBUM_ARTIST":
                                        value = metadata.d;
                                        break;
                                    default:
                                        break;

                                }

                                if (!TextUtils.isEmpty(value)) {
                                    final int valueIndex = valueCount++;
                                    values[valueIndex] = value;
                                }
                            }
                        
                            // Unfilled lines stay null, so a single value found gives a title with
                            // no subtitle or description.
                            displayTitle = values[0];
                            subtitle = values[1];
                            description = values[2];
                        }
                        else {
                            // With a display title it is used as is, the description comes from
                            // metadata.g, and the plain title is kept in extras under the media3
                            // title key.
                            description = metadata.g;
                            if (extras == null) {
                                extras = new Bundle();
                            }
                            extras.putCharSequence("androidx.media3.mediadescriptioncompat.title", title);
                        }

                        final Uri mediaUri = metadata.m;
                        final Uri iconUri = source.f.a;
                        final t2.n_2 mediaDescription = new t2.n_2(mediaId, displayTitle, subtitle, description, artworkData, mediaUri, extras, iconUri);
                        // The queue id is the entry's position in the built list, starting at 0.
                        final long queueId = index != -1 ? index : -1;
                        final t2.w_2 queueItem = new t2.w_2(mediaDescription, queueId);
                        queueItems.add(queueItem);
                    }

                    final List<t2.w_2> finalItems = queueItems;
                    // The finished list is handed over in one call, only after every entry is
                    // built.
                    s2.m0_2.C(((s2.m0_2) builder.m).k, finalItems);
                }

                break;
            }

            case 5: {
                final s2.e1_2 stub = (s2.e1_2) this.target;
                final s2.s_2 pendingListener = (s2.s_2) this.first;
                final s2.b0_2 listener = (s2.b0_2) this.second;
                final s2.j_2 callback = (s2.j_2) this.third;
                final a1.d1_2 host = stub.c;

                boolean completed = false;
                try {
                    // The pending entry is removed from stub.d first, so it is no longer tracked
                    // however the request ends; every early return leaves completed false.
                    stub.d.remove(pendingListener);
                    if (listener.j()) {
                        return;
                    }

                    final s2.a1_2 controller = (s2.a1_2) pendingListener.e;
                    h0.e_2.h(controller);
                    final IBinder binder = ((s2.i_2) controller.i).asBinder();
                    s2.q_2 result = listener.m(pendingListener);
                    final boolean accepted = result.a;
                    // A refused result ends the request unless pendingListener.d is set, in which
                    // case it is replaced by an accepted result built from s2.m1.b and e0.u0_2.b.
                    if (!accepted && !pendingListener.d) {
                        return;
                    }

                    if (!accepted) {
                        result = new s2.q_2(true, s2.m1.b, e0.u0_2.b, null, null, null);
                    }
                    // A repeated request is only logged; the connection still proceeds.
                    if (host.q(pendingListener)) {
                        h0.b_2.o("MediaSessionStub", "Controller " + pendingListener + " has sent connection request multiple times");
                    }

                    host.a(binder, pendingListener, result.b, result.c);
                    // host.p is queried after host.a; a null state is logged and the request ends.
                    final s2.k1_2 state = host.p(pendingListener);
                    if (state == null) {
                        h0.b_2.o("MediaSessionStub", "Ignoring connection request from unknown controller info");
                        return;
                    }

                    final s2.i1_2 spec = listener.t;
                    final s2.g1_2 seq = listener.s;
                    final e0.u0_2 commands = result.c;
                    final s2.g1_2 controllerId = stub.e(seq);
                    final MediaSession.Token token = ((t2.t_2) listener.h.k.i).c.j;
                    // Values the result leaves null fall back to the listener's own: d to y, e to
                    // z and f to A.
                    final e3.i0_2 playbackConfig = result.d != null ? result.d : listener.y;
                    final e3.i0_2 defaultConfig = result.e != null ? result.e : listener.z;
                    final e3.i0_2 currentConfig = listener.r;
                    final s2.m1 policy = result.b;
                    final e0.u0_2 snapshot = spec.v();
                    final s2.r1_2 info = listener.j.a;
                    final Bundle extras = new Bundle(info.d);
                    final Bundle playerInfo = result.f != null ? result.f : listener.A;

                    final s2.h_2 listenerInfo = new s2.h_2(stub, playbackConfig, defaultConfig, currentConfig, policy, commands, snapshot, extras, playerInfo, controllerId, token);
                    // listener.j() is checked again after the reply is built, so a change since
                    // the first check still stops the reply.
                    if (listener.j()) {
                        return;
                    }

                    // A RemoteException leaves completed false, so finally releases the callback.
                    try {
                        final int sessionId = state.b();
                        final Bundle bundle = listenerInfo.a(pendingListener.c);
                        ((s2.i_2) callback).c(sessionId, bundle);
                        completed = true;
                    } catch (final RemoteException ignored) {
                    }
                    
                    if (completed && (!listener.x || !s2.b0_2.k(pendingListener))) {
                        listener.e.getClass();
                    }
                } finally {
                    // The callback is released unless the connection was handed over.
                    if (!completed) {
                        android.support.v4.media.session.b_2.m(callback);
                    }
                }

                break;
            }

            case 6: {
                final s2.b0_2 listener = (s2.b0_2) this.target;
                final i3.p_2 collector = (i3.e0_2) this.first;
                final h0.i_2 action = (h0.i_2) this.second;
                final i3.y_2 future = (i3.y_2) this.third;
                // When listener.j() is true the collector completes with null without running the
                // action; otherwise any Throwable from the action, errors included, is passed to l
                // instead of k.
                if (listener.j()) {
                    collector.k(null);
                }
                else {
                    try {
                        action.accept(future);
                        collector.k(null);
                    }
                    catch (final Throwable throwable) {
                        collector.l(throwable);
                    }
                }
                break;
            }

            default: {
                final s2.b0_2 listener = (s2.b0_2) this.target;
                final s2.c1_2 pendingCallback = (s2.c1_2) this.first;
                final s2.s_2 infoSnapshot = (s2.s_2) this.second;
                final List values = (List) this.third;
                // Forwards listener.t, the snapshot and values only while listener.j() returns
                // false; otherwise the task does nothing.
                if (!listener.j()) {
                    pendingCallback.b(listener.t, infoSnapshot, values);
                }
                break;
            }
        }
    }
}
