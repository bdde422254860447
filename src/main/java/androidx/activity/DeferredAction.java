/*
 * Wraps a target, a payload and a kind code in one Runnable, so many unrelated deferred jobs can
 * share one class. run casts target and payload to the types that kind implies and then does that
 * job. The jobs cover back-press registration, video and audio events for listeners, network type
 * classification, video surface swaps, player playback-info updates, media metrics reports,
 * download errors, and fetching and scaling an image. Each kind must get a target and payload of
 * matching types, or run throws ClassCastException.
 */
package androidx.activity;

import a0.b1_2;
import a0.m1_2;
import a0.z0_2;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.widget.ImageView;

import androidx.media3.exoplayer.ExoPlayer;

import app.download.BaseThemedActivity;
import app.download.DownloadSession;
import app.ImageLoader;
import app.download.PlayerEventListener;

import c1.k0_2;
import c1.l0_2;

import cn.obdador.player.AccountActivity;
import cn.obdador.player.PlayerActivity;

import app.async.c0_2;
import app.async.w_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.media.b0_2;
import app.media.d0_2;
import app.media.d1_2;
import app.media.e0_2;
import app.media.i0_2;
import app.media.j1_2;

import u0.r_2;

import u3.z_2;

import app.media.source.s0_2;

public final class DeferredAction implements Runnable

{
    /**
     * Selects the branch of run; any value other than 0 to 27 falls through to the image download
     * branch.
     */
    public final int kind;

    public final Object target;

    public final Object payload;

    public DeferredAction( Object target, Object payload, int kind ) {
        this.kind = kind;

        this.target = target;

        this.payload = payload;
    }

    @Override
    public final void run() {

        switch ( kind) {
            case 0:
        ComponentActivity componentActivity = (ComponentActivity) this.target;
        OnBackPressedDispatcher dispatcher = (OnBackPressedDispatcher) this.payload;
        // Same registration that ActivityProvider does directly when it is already on the main
        // looper; posting this action moves it onto the main thread.
        componentActivity.h.a(new f_2(dispatcher, componentActivity));

        return;

            case 1:
        Context context = (Context) this.target;
        d0.g_2 initCallback = (d0.g_2) this.payload;
        // The AudioManager is stored in the static field before initCallback.d() runs, so it is
        // already set when d is called.
        b0.f_2.a = (AudioManager) context.getSystemService("audio");
        initCallback.d();

        return;

            case 2:
        t_2 videoDispatcher = (t_2) this.target;
        // The dispatcher's j field holds the listener; for kind 2 it is a c1.d_2, and the size
        // goes to its g field rather than to the listener itself.
        c1.d_2 videoListener = (c1.d_2) videoDispatcher.j;
        m1_2 sizeForRenderer = (m1_2) this.payload;
        videoListener.g.a(sizeForRenderer);

        return;

            case 3:
        t_2 sizeDispatcher = (t_2) this.target;
        m1_2 sizeForListener = (m1_2) this.payload;
        // Kinds 3, 4 and 5 cast the same j field to l0_2 and pass the size, the exception or the
        // name to a, v and h respectively.
        l0_2 sizeListener = (l0_2) sizeDispatcher.j;
        sizeListener.a(sizeForListener);

        return;

            case 4:
        t_2 errorDispatcher = (t_2) this.target;
        Exception exc = (Exception) this.payload;
        l0_2 errorListener = (l0_2) errorDispatcher.j;
        errorListener.v(exc);

        return;

            case 5:
        t_2 nameDispatcher = (t_2) this.target;
        String name = (String) this.payload;
        l0_2 nameListener = (l0_2) nameDispatcher.j;
        nameListener.h(name);

        return;

            case 6:
        d0.d_2 state = (d0.d_2) this.target;
        k0.v_2 update = (k0.v_2) this.payload;
        // The update is applied to the current f, and the notification captures the new value, not
        // the old one.
        state.f = update.apply(state.f);
        d0.c_2 notification = new d0.c_2(state, state.f, 1);
        c0_2 handlerWrapper = (c0_2) state.c;
        // The notification is handed to the wrapper only while its looper thread is alive;
        // otherwise the update stays in f but nobody is notified.
        boolean alive = handlerWrapper.a.getLooper().getThread().isAlive();
        if (alive) {
            handlerWrapper.c(notification);
        }

        return;

            case 7:
        w_2 networkObserver = (w_2) this.target;
        Context receiverContext = (Context) this.payload;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Registers a receiver that holds the observer, for connectivity-change broadcasts.
        receiverContext.registerReceiver(new d0.v_2(networkObserver, 0), intentFilter);

        return;

            case 8:
        d0.v_2 receiver = (d0.v_2) this.target;
        Context networkContext = (Context) this.payload;
        w_2 observer = (w_2) receiver.b;
        ConnectivityManager connectivityManager = (ConnectivityManager) networkContext.getSystemService("connectivity");

        // Maps the active network to the observer's network type code.
        int networkType = 0;
        // networkType stays 0 when there is no ConnectivityManager or when reading the active
        // network throws SecurityException.
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = null;
            boolean readable = true;
            try {
                activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            } catch (SecurityException e) {
                readable = false;
            }
            if (readable) {
                // No active network, or one that is not connected, reports 1.
                if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                    networkType = 1;
                } else {
                    int type = activeNetworkInfo.getType();
                    // ConnectivityManager types 1, 6 and 9 are Wi-Fi, WiMAX and Ethernet. Types 0,
                    // 4 and 5 are mobile variants, classified by subtype below; any other type
                    // gives 8.
                    if (type == 1) {
                        networkType = 2;
                    } else if (type == 6) {
                        networkType = 5;
                    } else if (type == 9) {
                        networkType = 7;
                    } else if (type != 0 && type != 4 && type != 5) {
                        networkType = 8;
                    } else {
                        // Subtypes follow TelephonyManager network types: GPRS and EDGE give 3,
                        // most 3G-era types give 4, LTE (13) gives 5, IWLAN (18) gives 2 like
                        // Wi-Fi, and NR (20) gives 9 only on API 29 and later. Example: a mobile
                        // connection with subtype 13 yields 5.
                        switch (activeNetworkInfo.getSubtype()) {
                            case 1:
                            case 2:
                                networkType = 3;
                                break;
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 14:
                            case 15:
                            case 17:
                                networkType = 4;
                                break;
                            case 13:
                                networkType = 5;
                                break;
                            case 18:
                                networkType = 2;
                                break;
                            case 20:
                                networkType = Build.VERSION.SDK_INT >= 29 ? 9 : 0;
                                break;
                            default:
                                networkType = 6;
                                break;
                        }
                    }
                }
            }
        }

        // On API 31 and later a result of 5 is not reported here. A telephony callback is
        // registered with the observer's executor a and unregistered at once. Only the failure
        // path reports 5; on success this branch reports nothing.
        if (Build.VERSION.SDK_INT >= 31 && networkType == 5) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) networkContext.getSystemService("phone");
                // getClass acts as a null check; a missing TelephonyManager throws
                // NullPointerException, which the catch turns into reporting 5.
                telephonyManager.getClass();
                d0.t_2 telephonyCallback = new d0.t_2(observer);
                telephonyManager.registerTelephonyCallback(observer.a, telephonyCallback);
                telephonyManager.unregisterTelephonyCallback(telephonyCallback);
            } catch (RuntimeException e) {
                observer.c(5);
            }
        } else {
            observer.c(networkType);
        }

        return;

            case 9:
        d1.k_2 surfaceOwner = (d1.k_2) this.target;
        SurfaceTexture surfaceTexture = (SurfaceTexture) this.payload;
        SurfaceTexture oldTexture = surfaceOwner.n;
        Surface surface = surfaceOwner.o;
        Surface newSurface = new Surface(surfaceTexture);
        // The new surface is stored and handed to every listener before the old texture and
        // surface are released, so the release always comes after the switch.
        surfaceOwner.n = surfaceTexture;
        surfaceOwner.o = newSurface;
        for (b0_2 componentListener : (CopyOnWriteArrayList<b0_2>) surfaceOwner.h) {
            componentListener.h.U(newSurface);
        }
        if (oldTexture != null) {
            oldTexture.release();
        }
        if (surface != null) {
            surface.release();
        }

        return;

            case 10:
        e0_2 player = (e0_2) this.target;
        i0_2 playbackInfoUpdate = (i0_2) this.payload;
        int pendingCount = player.I - playbackInfoUpdate.b;
        player.I = pendingCount;
        // A flagged update records its e in J and sets K, so a discontinuity seen in an earlier
        // batch survives until the count reaches zero.
        if (playbackInfoUpdate.d) {
            player.J = playbackInfoUpdate.e;
            player.K = true;
        }
        if (pendingCount == 0) {
            b1_2 timeline = ((d1_2) playbackInfoUpdate.f).a;
            // When the timeline goes from non-empty to empty, the stored n0 and o0 are reset to -1
            // and 0.
            if (!player.m0.a.p() && timeline.p()) {
                player.n0 = -1;
                player.o0 = 0L;
            }
            if (!timeline.p()) {
                List childTimelines = Arrays.asList(((j1_2) timeline).h);
                // The update's child timelines must match the player's p list one for one; each
                // entry of p then takes the child at the same index.
                d0.b_2.j(childTimelines.size() == player.p.size());
                for (int index = 0; index < childTimelines.size(); index++) {
                    ((d0_2) player.p.get(index)).b = (b1_2) childTimelines.get(index);
                }
            }
            boolean pending = player.K;
            boolean positionChanged = true;
            // startPosition keeps this sentinel (Long.MIN_VALUE + 1) unless a position change is
            // found below.
            long startPosition = -9223372036854775807L;
            if (pending) {
                // The position counts as unchanged when the period id equals m0.b and d equals
                // m0.s.
                if (((d1_2) playbackInfoUpdate.f).b.equals(player.m0.b) && ((d1_2) playbackInfoUpdate.f).d == player.m0.s) {
                    positionChanged = false;
                }
                if (positionChanged) {
                    // For an empty timeline, or when b.b() is true, d is used as is. Otherwise the
                    // period is looked up into o and its e offset is added. Example: d of 5000 and
                    // e of 2000 give 7000.
                    if (timeline.p() || ((d1_2) playbackInfoUpdate.f).b.b()) {
                        startPosition = ((d1_2) playbackInfoUpdate.f).d;
                    } else {
                        d1_2 playbackInfo = (d1_2) playbackInfoUpdate.f;
                        w0.b0_2 periodId = playbackInfo.b;
                        long requestedPosition = playbackInfo.d;
                        Object periodUid = periodId.a;
                        z0_2 period = player.o;
                        timeline.g(periodUid, period);
                        startPosition = requestedPosition + period.e;
                    }
                }
            } else {
                positionChanged = false;
            }
            // K is cleared before X runs, so the next batch starts without a pending
            // discontinuity.
            player.K = false;
            player.X((d1_2) playbackInfoUpdate.f, 1, positionChanged, player.J, startPosition, -1, false);
        }

        return;

            case 11:
        l0.j_2 trackCollector = (l0.j_2) this.target;
        // Kinds 11 to 15 each pass the payload to one report method on the collector's d; the
        // payload class must match the kind.
        trackCollector.d.reportTrackChangeEvent((TrackChangeEvent) this.payload);

        return;

            case 12:
        l0.j_2 networkCollector = (l0.j_2) this.target;
        networkCollector.d.reportNetworkEvent((NetworkEvent) this.payload);

        return;

            case 13:
        l0.j_2 errorCollector = (l0.j_2) this.target;
        errorCollector.d.reportPlaybackErrorEvent((PlaybackErrorEvent) this.payload);

        return;

            case 14:
        l0.j_2 metricsCollector = (l0.j_2) this.target;
        metricsCollector.d.reportPlaybackMetrics((PlaybackMetrics) this.payload);

        return;

            case 15:
        l0.j_2 stateCollector = (l0.j_2) this.target;
        stateCollector.d.reportPlaybackStateEvent((PlaybackStateEvent) this.payload);

        return;

            case 16:
        t_2 audioDispatcher = (t_2) this.target;
        String audioName = (String) this.payload;
        m0.o_2 audioListener = (m0.o_2) audioDispatcher.j;
        audioListener.B(audioName);

        return;

            case 17:
        a0.g_2 sinkListener = (a0.g_2) this.target;
        m0.p_2 audioConfig = (m0.p_2) this.payload;
        t_2 audioEvents = ((m0.i0_2) sinkListener.h).M0;
        Handler handler = (Handler) audioEvents.i;
        // The audio config is posted only when the dispatcher has a handler; without one the event
        // is dropped.
        if (handler != null) {
            handler.post( new m0.l_2(audioEvents, audioConfig, 1));
        }

        return;

            case 18:
        o0.s_2 loadTask = (o0.s_2) this.target;
        o0.l_2 loadedChunk = (o0.l_2) this.payload;
        a0.g_2 loadCallback = loadTask.j;
        Uri uri = loadedChunk.m;
        o0.m_2 loadSource = (o0.m_2) loadCallback.h;
        // The playlist entry is found by the loaded chunk's URI in the k map, then d(true) is
        // called on it.
        q0.b_2 playlistEntry = (q0.b_2) loadSource.i.k.get(uri);
        playlistEntry.d(true);

        return;

            case 19:
        o2.e0_2.a((o2.e0_2) this.target, (Bitmap) this.payload);

        return;

            case 20:
        q0.b_2 reloadEntry = (q0.b_2) this.target;
        Uri reloadUri = (Uri) this.payload;
        // p is cleared before e is called with the URI.
        reloadEntry.p = false;
        reloadEntry.e(reloadUri);

        return;

            case 21:
        u0.h_2 downloadHelper = (u0.h_2) this.target;
        a0.g_2 helperCallback = (a0.g_2) this.payload;
        // getClass acts as a null check on the helper before the callback is told about it with
        // false.
        downloadHelper.getClass();
        helperCallback.w(downloadHelper, false);

        return;

            case 22:
        u0.h_2 failedHelper = (u0.h_2) this.target;
        IOException iOException = (IOException) this.payload;
        a0.g_2 failureCallback = failedHelper.k;
        // One error message is shown for u0.f_2, saying live or still-updating videos cannot be
        // downloaded offline; any other IOException gets a message that the source could not be
        // read.
        failureCallback.getClass();
        ((DownloadSession) failureCallback.h).showError(iOException instanceof u0.f_2 ? "直播或仍在更新的视频不能离线下载。" : "无法读取片源，地址可能过期或不支持下载。请重新解析或更换来源。");

        return;

            case 23:
        r_2 downloadTask = (r_2) this.target;
        u0.t_2 downloadState = (u0.t_2) this.payload;
        u0.t_2.a(downloadState, downloadTask.b.n);

        return;

            case 24:
        d0.h_2 consumer = (d0.h_2) this.target;
        // The payload reaches the consumer without any cast or check.
        consumer.accept(this.payload);

        return;

            case 25:
        s0_2 mediaSource = (s0_2) this.target;
        mediaSource.F((e1.b0_2) this.payload);

        return;

            case 26:
        BaseThemedActivity accountActivity = (AccountActivity) this.target;
        accountActivity.openUrl((String) this.payload);

        return;

            case 27:
        PlayerEventListener playerListener = (PlayerEventListener) this.target;
        ExoPlayer endedPlayer = (ExoPlayer) this.payload;
        PlayerActivity playerActivity = playerListener.activity;
        // The relay switch happens only if the ended player is still the activity's current
        // player, so events from a replaced player are ignored.
        if (playerActivity.player == endedPlayer) {
            playerActivity.switchToRelay();
        }

        return;

            default:
        // Downloads an image of at most 4 MiB, scales it down to fit 600x900, caches it and shows it.
        String url = (String) this.target;
        ImageView imageView = (ImageView) this.payload;
        try {
            u3.v_2 okHttpClient = ImageLoader.httpClient;
            h2.h_2 requestBuilder = new h2.h_2();
            requestBuilder.r(url);
            b4.g_2 request = requestBuilder.c();
            okHttpClient.getClass();
            try (z_2 response = new y3.i_2(okHttpClient, request).f()) {
                u3.b0_2 body = response.n;
                int code = response.k;
                // Non-2xx responses, a missing body, and a body whose o() exceeds 4194304 (4 MiB)
                // end the job with nothing shown.
                if (!(code >= 200 && code < 300) || body == null || body.o() > 4194304L) {
                    return;
                }
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                boolean complete = false;
                // Reads in 8 KiB chunks. complete is set only at end of stream, and reading stops
                // early once the next chunk would push the total past 4194304.
                try (InputStream input = body.q().n()) {
                    while (true) {
                        int read = input.read(chunk);
                        if (read == -1) {
                            complete = true;
                            break;
                        } else if (output.size() + read > 4194304) {
                            break;
                        } else {
                            output.write(chunk, 0, read);
                        }
                    }
                }
                // Images larger than the limit are not shown.
                if (!complete) {
                    return;
                }
                byte[] imageBytes = output.toByteArray();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // This first decode reads only the dimensions into outWidth and outHeight, without
                // allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
                if (options.outWidth > 0 && options.outHeight > 0) {
                    options.inSampleSize = 1;
                    while (true) {
                        // inSampleSize doubles until both scaled sides fit 600 by 900. Example:
                        // 2400x1800 tries 1 (2400 too wide), then 2 (1200 too wide), then 4
                        // (600x450), which fits.
                        if (options.outWidth / options.inSampleSize <= 600 && options.outHeight / options.inSampleSize <= 900) {
                            break;
                        }
                        options.inSampleSize *= 2;
                    }
                    options.inJustDecodeBounds = false;
                    // RGB_565 stores two bytes per pixel and has no alpha channel.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
                    if (bitmap != null) {
                        // The bitmap is cached under its URL before being posted to the main
                        // looper for the view.
                        ImageLoader.bitmapCache.put(url, bitmap);
                        new Handler(Looper.getMainLooper()).post(new k0_2(url, imageView, bitmap, 6));
                    }
                }
            }
        } catch (Exception e) {
            return;
        }
        }
    }
}
