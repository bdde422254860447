/*
 * Handles the media-info response for one download request and starts preparing the stream.
 * Responses for a request that is no longer current are dropped, and an error, a mode other than
 * native or a missing address ends with a status message. Otherwise it picks a direct or relay
 * address and writes format, address, transport and headers into the shared info object. It then
 * creates a StreamSession, stores it on the activity and schedules a 45 s timeout. It prepares a
 * muted ExoPlayer for MP4 or a media3 DownloadHelper for HLS, and later failures are reported
 * through the session.
 */
package cn.obdador.player;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import callbacks.PrepareCallback;
import com.google.common.collect.ImmutableList;
import listeners.HelperCallback;
import support.AddressChecks;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class MediaInfoCallback implements ApiCallback {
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
        // index identifies the request this callback belongs to. Once the activity has moved on to
        // another request, this response is ignored.
        if (!activity.isCurrentRequest(index)) {
            return;
        }
        if (error != null) {
            activity.showStatus(error + "。已完成的视频仍可离线观看。", false);
            // A 401 also adds a login button under the status, backed by DownloadAction 5.
            if (statusCode == 401) {
                activity.statusLayout.addView(
                        activity.createButton("登录账号", new DownloadAction(activity, 5)));
            }
            return;
        }
        // Only mode "native" can be downloaded; a null response is treated the same way.
        if (response == null || !"native".equals(response.optString("mode"))) {
            activity.showStatus("此来源暂不支持离线下载，请更换来源。", false);
            return;
        }

        var target = AddressChecks.fromResponse(response);
        // The direct address is used only when the network preference allows it
        boolean directUrl = false;
        // When directOnly is true, the network preference is not read and the relay address in
        // first is used. Otherwise preference 0 or 1 selects the direct address in second,
        // provided it exists.
        if (!directOnly) {
            int networkPreference = PlayerAppUtils.getNetworkPreference(activity);
            directUrl = (networkPreference == 0 || networkPreference == 1)
                    && target.second != null;
        }
        String downloadUrl = directUrl ? (String) target.second : (String) target.first;
        if (downloadUrl == null) {
            activity.showStatus("此片源没有安全的下载地址。", false);
            return;
        }

        // Headers are sent only with the direct address; the relay path gets an empty object.
        // These values must be in info before buildDataSource and StreamSession read it below.
        try {
            info.put("format", response.optString("format"));
            info.put("media_url", downloadUrl);
            info.put("transport", directUrl ? "direct" : "relay");
            info.put("headers", directUrl
                    ? new JSONObject((Map) target.third)
                    : new JSONObject());
        } catch (JSONException ignored) {
        }
        activity.showStatus("正在检查点播内容和可下载画质…", true);

        StreamSession session = new StreamSession(activity, info,
                DownloadHelper.buildDataSource(activity, info),
                new PrepareCallback(activity, index));
        activity.session2 = session;
        // The session can already be closed right after construction. In that case no timeout is
        // scheduled and nothing is prepared.
        if (session.closed) {
            return;
        }
        // Schedules timeoutTask on the session's handler to run 45,000 ms from now.
        session.handler.postDelayed(session.timeoutTask, 45000L);
        JSONObject sessionInfo = session.json;
        String format = sessionInfo.optString("format");
        // The format written into info above decides the path. Any value other than hls or mp4 is
        // reported as unsupported through the session.
        if (!format.equals("hls") && !format.equals("mp4")) {
            session.reportError("仅支持 HLS 点播和 MP4 下载，直播与 DRM 视频暂不支持。");
            return;
        }

        String mediaUrl = sessionInfo.optString("media_url");
        Uri uri = mediaUrl == null ? null : Uri.parse(mediaUrl);
        String mimeType = format.equals("hls") ? "application/x-mpegURL" : "video/mp4";
        MediaItem mediaEntry = new MediaItem.Builder().setUri(uri).setMimeType(mimeType).build();

        DataSource.Factory dataSource = session.config;
        Context context = session.appContext;
        if (format.equals("mp4")) {
            try {
                ExoPlayer.Builder builder = new ExoPlayer.Builder(context);
                DefaultMediaSourceFactory sourceFactory = new DefaultMediaSourceFactory(dataSource);
                builder.setMediaSourceFactory(sourceFactory);
                (session.player = builder.build()).setVolume(0.0F);
                session.player.setPlayWhenReady(false);
                session.player.addListener(new DownloadPlayerListener(session));
                session.player.setMediaItems(ImmutableList.of(mediaEntry));
                session.player.prepare();
            } catch (Exception e) {
                // Setup exceptions become a session error instead of propagating out of the
                // callback.
                session.reportError("无法准备此 MP4 视频。");
            }
        } else {
            try {
                // For HLS, media3's DownloadHelper is built with default track selection
                // parameters and stored on the session before prepare. HelperCallback receives the
                // result.
                androidx.media3.exoplayer.offline.DownloadHelper preparer = new androidx.media3.exoplayer.offline.DownloadHelper.Factory()
                        .setDataSourceFactory(dataSource)
                        .setRenderersFactory(new DefaultRenderersFactory(context))
                        .setTrackSelectionParameters(androidx.media3.exoplayer.offline.DownloadHelper.DEFAULT_TRACK_SELECTOR_PARAMETERS)
                        .create(mediaEntry);
                session.downloader = preparer;
                HelperCallback callback = new HelperCallback(session);
                preparer.prepare(callback);
            } catch (Exception e) {
                session.reportError("无法准备此片源，请换一个来源后重试。");
            }
        }
    }
}
