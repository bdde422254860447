package cn.obdador.player;

import android.content.Context;
import android.net.Uri;

import collect.ArrayBackedList;
import collect.FixedList;
import config.PlayerBuilderConfig;
import dispatch.CallbackTask;
import listeners.HelperCallback;
import listeners.SessionListener;
import media.ClippingBuilder;
import media.ClippingConfig;
import media.DrmBuilder;
import media.DrmConfig;
import media.LiveBuilder;
import media.LiveConfig;
import media.LocalConfig;
import media.MediaEntry;
import media.MediaInfo;
import media.RequestInfo;
import offline.DownloadPreparer;
import offline.PrepareTask;
import playback.PlaybackEngine;
import playback.PlayerBuilder;
import selection.TrackParameters;
import support.AddressChecks;
import support.FactorySupplier;
import support.SourceFactory;
import util.Checks;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the media-info reply for a download. It picks an address, records it in info, then
 * probes MP4 with a muted player or prepares HLS through a download preparer.
 */
public final class MediaInfoCallback implements ActivityCallback {
    public final DownloadActivity activity;
    public final int index;
    public final boolean directOnly;
    public final JSONObject info;

    public MediaInfoCallback(DownloadActivity owner, int index, boolean directOnly,
            JSONObject metadata) {
        activity = owner;
        this.index = index;
        this.directOnly = directOnly;
        info = metadata;
    }

    @Override
    public final void onResponse(JSONObject response, String error, int statusCode) {
        // Replies to a superseded request are dropped without touching the UI.
        if (!activity.isCurrentRequest(index)) {
            return;
        }
        if (error != null) {
            activity.showStatus(error + "。已完成的视频仍可离线观看。", false);
            // A 401 also offers a login button below the status message.
            if (statusCode == 401) {
                activity.statusLayout.addView(
                        activity.createButton("登录账号", new ClickAction(activity, 5)));
            }
            return;
        }
        // Only "native" mode can be downloaded, and a null response gets the same message.
        if (response == null || !"native".equals(response.optString("mode"))) {
            activity.showStatus("此来源暂不支持离线下载，请更换来源。", false);
            return;
        }

        var target = AddressChecks.fromResponse(response);
        // The direct address is used only when the network preference allows it
        boolean directUrl = false;
        // With directOnly set, directUrl stays false and the first address is used. Otherwise, the
        // second address is used when it exists and the preference is 0 or 1.
        if (!directOnly) {
            int networkPreference = ViewFactory.getNetworkPreference(activity);
            directUrl = (networkPreference == 0 || networkPreference == 1)
                    && target.second != null;
        }
        String downloadUrl = directUrl ? (String) target.second : (String) target.first;
        if (downloadUrl == null) {
            activity.showStatus("此片源没有安全的下载地址。", false);
            return;
        }

        try {
            info.put("format", response.optString("format"));
            info.put("media_url", downloadUrl);
            info.put("transport", directUrl ? "direct" : "relay");
            // Headers from the third element accompany only a direct address. A relay gets an
            // empty header object.
            info.put("headers", directUrl
                    ? new JSONObject((Map) target.third)
                    : new JSONObject());
        } catch (JSONException ignored) {
        }
        activity.showStatus("正在检查点播内容和可下载画质…", true);

        DownloadSession session = new DownloadSession(activity, info,
                DownloadHelper.buildDataSource(activity, info),
                new SessionListener(activity, index));
        activity.session2 = session;
        // The session may already be finished when constructed, in which case no timeout is
        // scheduled.
        if (session.finished) {
            return;
        }
        // The 45 s timeout is scheduled before the format check, so failures below happen with it
        // already pending.
        session.handler.postDelayed(session.timeoutTask, 45000L);
        JSONObject sessionInfo = session.info;
        String format = sessionInfo.optString("format");
        // Only hls and mp4 continue. Any other format, including an empty one, fails the session.
        if (!format.equals("hls") && !format.equals("mp4")) {
            session.fail("仅支持 HLS 点播和 MP4 下载，直播与 DRM 视频暂不支持。");
            return;
        }

        ClippingBuilder clipping = new ClippingBuilder();
        DrmBuilder drm = new DrmBuilder();
        List list = Collections.EMPTY_LIST;
        ArrayBackedList emptyList = ArrayBackedList.EMPTY;
        LiveBuilder live = new LiveBuilder();
        RequestInfo requestInfo = RequestInfo.EMPTY;
        String mediaUrl = sessionInfo.optString("media_url");
        Uri uri = mediaUrl == null ? null : Uri.parse(mediaUrl);
        String mimeType = format.equals("hls") ? "application/x-mpegURL" : "video/mp4";
        Checks.checkState(drm.licenseUri == null || drm.scheme != null);
        LocalConfig localConfig = uri != null
                ? new LocalConfig(uri, mimeType, drm.scheme != null ? new DrmConfig(drm) : null, null, list, null,
                        emptyList, -9223372036854775807L)
                : null;
        MediaEntry mediaEntry = new MediaEntry("", new ClippingConfig(clipping), localConfig, new LiveConfig(live),
                MediaInfo.EMPTY, requestInfo);

        AddressChecks dataSource = session.dataSource;
        Context context = session.context;
        if (format.equals("mp4")) {
            try {
                PlayerBuilder builder = new PlayerBuilder(context);
                SourceFactory sourceFactory = new SourceFactory(dataSource);
                // A builder can be built only once, and built is set before PlaybackEngine takes
                // it.
                Checks.checkState(!builder.built);
                builder.sourceFactorySupplier = new FactorySupplier(sourceFactory, 2);
                Checks.checkState(!builder.built);
                builder.built = true;
                (session.player = new PlaybackEngine(builder)).setVolume(0.0F);
                session.player.setPlayWhenReady(false);
                session.player.listeners.add(new ProbeListener(session));
                session.player.setMediaSources(FixedList.of(mediaEntry));
                session.player.prepare();
            } catch (Exception e) {
                session.fail("无法准备此 MP4 视频。");
            }
        } else {
            try {
                AddressChecks factory = new AddressChecks(19, false);
                TrackParameters parameters = (TrackParameters) DownloadPreparer.DEFAULT_PARAMETERS;
                factory.first = dataSource;
                factory.second = new PlayerBuilderConfig(context, 17);
                factory.third = parameters;
                DownloadPreparer preparer = factory.build(mediaEntry);
                session.helper = preparer;
                HelperCallback callback = new HelperCallback(session);
                Checks.checkState(preparer.callback == null);
                preparer.callback = callback;
                // A nonzero mode prepares through a PrepareTask on mediaSource. Mode 0 posts the
                // callback directly on the preparer's handler.
                if (preparer.mode != 0) {
                    preparer.prepareTask = new PrepareTask(Objects.requireNonNull(preparer.mediaSource), preparer);
                } else {
                    preparer.handler.post(new CallbackTask(preparer, callback, 10));
                }
            } catch (Exception e) {
                session.fail("无法准备此片源，请换一个来源后重试。");
            }
        }
    }
}
