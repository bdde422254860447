/*
 * Handles the reply to a source-resolve request and, when it is usable, starts a DownloadSession.
 * Replies for a stale request id are ignored, and errors or non-native modes become status
 * messages. Otherwise the URL is chosen and the options get format, URL, transport and headers
 * before the session becomes the activity's current task. MP4 sources are then prepared through a
 * player and HLS through a download helper, each with callbacks bound to the session.
 */
package app.download;

import android.content.Context;
import android.net.Uri;

import cn.obdador.player.DownloadActivity;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResolveCallback implements ResponseCallback {
    public final DownloadActivity activity;
    public final int requestId;
    public final boolean forceRelay;
    public final JSONObject options;

    public ResolveCallback(DownloadActivity downloadActivity, int requestId, boolean forceRelay, JSONObject options) {
        this.activity = downloadActivity;
        this.requestId = requestId;
        this.forceRelay = forceRelay;
        this.options = options;
    }

    @Override
    public final void onResponse(JSONObject response, String error, int statusCode) {
        JSONObject options = this.options;
        int generation = DownloadActivity.INITIAL_GENERATION;
        DownloadActivity downloadActivity = this.activity;
        int requestId = this.requestId;
        // A reply that arrives after a newer request has started fails this generation check and
        // leaves the screen alone.
        if (!downloadActivity.isCurrentGeneration(requestId)) {
            return;
        }
        if (error != null) {
            downloadActivity.showStatus(error + "。已完成的视频仍可离线观看。", false);
            // A 401 also adds a login button that runs DownloadActionRunnable with code 2.
            if (statusCode == 401) {
                downloadActivity.statusContainer.addView(downloadActivity.createButton("登录账号", new DownloadActionRunnable(downloadActivity, 2)));
                return;
            }
            return;
        }
        // A null response is treated like a mode other than "native".
        if (response == null || !"native".equals(response.optString("mode"))) {
            downloadActivity.showStatus("此来源暂不支持离线下载，请更换来源。", false);
            return;
        }
        androidx.lifecycle.c0_2 resolved = androidx.lifecycle.c0_2.m(response);
        String mediaUrl = (String) resolved.i;
        // Download directly only when allowed by the network preference, otherwise through the relay
        boolean direct = false;
        if (!this.forceRelay) {
            int preference = UiHelper.getNetworkPreference(downloadActivity);
            direct = (preference == 0 || preference == 1) && mediaUrl != null;
        }
        if (!direct) {
            mediaUrl = (String) resolved.h;
        }
        if (mediaUrl == null) {
            downloadActivity.showStatus("此片源没有安全的下载地址。", false);
            return;
        }
        try {
            options.put("format", response.optString("format"));
            options.put("media_url", mediaUrl);
            options.put("transport", direct ? "direct" : "relay");
            // Headers from the resolve reply are forwarded only for direct downloads; relay
            // downloads get an empty header object.
            options.put("headers", direct ? new JSONObject((Map) resolved.j) : new JSONObject());
        } catch (JSONException ignored) {
        }
        downloadActivity.showStatus("正在检查点播内容和可下载画质…", true);
        DownloadSession session = new DownloadSession(downloadActivity, options, DownloadController.createTarget(downloadActivity, options), new a1.k_2(downloadActivity, requestId));
        downloadActivity.currentTask = session;
        // If the session is already closed after construction, no delayed task is posted and
        // nothing is prepared.
        if (session.closed) {
            return;
        }
        // session.cancelTask is posted with a delay of 45000 before preparation starts, so it is
        // scheduled even if preparation fails.
        session.handler.postDelayed(session.cancelTask, 45000L);
        JSONObject info = session.info;
        String format = info.optString("format");
        // Only "hls" and "mp4" continue. optString gives "" for a missing format, which also ends
        // here with a session error.
        if (!format.equals("hls") && !format.equals("mp4")) {
            session.showError("仅支持 HLS 点播和 MP4 下载，直播与 DRM 视频暂不支持。");
            return;
        }
        a0.z_2 clipping = new a0.z_2();
        new a0.j1_2();
        List emptyList = Collections.EMPTY_LIST;
        y2.v0_2 emptyImmutable = y2.v0_2.l;
        a0.c0_2 liveBuilder = new a0.c0_2();
        a0.f0_2 requestMetadata = a0.f0_2.a;
        String sourceUrl = info.optString("media_url");
        // optString never returns null, so uri is always built; an empty media_url gives an empty
        // Uri rather than no local configuration.
        Uri uri = sourceUrl == null ? null : Uri.parse(sourceUrl);
        String mimeType = format.equals("hls") ? "application/x-mpegURL" : "video/mp4";
        a0.e0_2 localConfig = uri != null ? new a0.e0_2(uri, mimeType, null, emptyList, null, emptyImmutable, -9223372036854775807L) : null;
        a0.h0_2 mediaItem = new a0.h0_2("", new a0.b0_2(clipping), localConfig, new a0.d0_2(liveBuilder), a0.k0_2.B, requestMetadata);
        boolean isMp4 = format.equals("mp4");
        androidx.lifecycle.c0_2 lifecycle = session.lifecycle;
        Context context = session.appContext;
        // For MP4, a player is built from the session's app context and lifecycle, and a
        // PlaybackEventHandler bound to the session is attached. The player then receives the
        // media item, and any exception becomes a session error.
        if (isMp4) {
            try {
                k0.p_2 builder = new k0.p_2(context);
                w0.p_2 sourceFactory = new w0.p_2(lifecycle);
                d0.b_2.j(!builder.v);
                builder.d = new k0.o_2(sourceFactory, 1);
                d0.b_2.j(!builder.v);
                builder.v = true;
                k0.e0_2 player = new k0.e0_2(builder);
                session.player = player;
                player.Z();
                float volume = d0.h0_2.h(0.0F, 0.0F, 1.0F);
                if (player.d0_3 != volume) {
                    player.d0_3 = volume;
                    player.l.o.a(32, volume).b();
                    player.m.e(22, new k0.w_2(volume));
                }
                k0.e0_2 configured = session.player;
                configured.Z();
                configured.W(1, false);
                k0.e0_2 listened = session.player;
                PlaybackEventHandler playbackEventHandler = new PlaybackEventHandler(session);
                listened.m.a(playbackEventHandler);
                session.player.m(mediaItem);
                session.player.L();
                return;
            } catch (Exception e) {
                session.showError("无法准备此 MP4 视频。");
                return;
            }
        }
        // For HLS, a download helper is built for the media item, stored on the session and given
        // a callback bound to the session; any exception becomes a session error asking for
        // another source.
        try {
            androidx.lifecycle.c0_2 helperFactory = new androidx.lifecycle.c0_2();
            z0.k_2 parameters = (z0.k_2) (helperFactory.j = u0.h_2.q);
            helperFactory.h = lifecycle;
            helperFactory.i = new androidx.activity.t_2(context, 10);
            helperFactory.j = parameters;
            u0.h_2 helper = helperFactory.i(mediaItem);
            session.downloadHelper = helper;
            a0.g_2 helperCallback = new a0.g_2(session);
            d0.b_2.j(helper.k == null);
            helper.k = helperCallback;
            if (helper.c != 0) {
                helper.l = new u0.g_2(Objects.requireNonNull(helper.b), helper);
            } else {
                helper.g.post(new androidx.activity.DeferredAction(helper, helperCallback, 21));
            }
        } catch (Exception e) {
            session.showError("无法准备此片源，请换一个来源后重试。");
        }
    }
}
