package cn.obdador.player;

import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

/**
 * Watches the probing player of a {@link StreamSession}: offers the MP4 quality once the stream is
 * ready, and fails the session for live, unknown-length or DRM-protected media.
 */
public final class DownloadPlayerListener implements Player.Listener {

    public final StreamSession session;

    public DownloadPlayerListener(StreamSession session) {
        this.session = session;
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        // Once the session is closed or has offered its quality, later state changes are ignored.
        if (session.closed || session.prepared) {
            return;
        }
        // 3 is the ready state.
        if (state != 3) {
            return;
        }
        // -9223372036854775807L equals C.TIME_UNSET, so a stream whose length is not known is
        // refused like a live one.
        if (session.player.isCurrentMediaItemLive() || session.player.getDuration() == -9223372036854775807L) {
            session.reportError("直播或未知时长的视频不能离线下载。");
            return;
        }
        ExoPlayer player = session.player;
        Format format = player.getVideoFormat();
        int height = format == null ? -1 : format.height;
        session.labels.add(height > 0 ? height + "p · MP4" : "原画 · MP4");
        // A null entry keeps formats index-aligned with labels; the single MP4 option has no track
        // override.
        session.formats.add(null);
        StreamSession.notifyPrepared(session);
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        int code = error.errorCode;
        // Error codes 6000-6999 are DRM errors.
        boolean drm = code >= 6000 && code < 7000;
        session.reportError(drm ? "此视频受 DRM 保护，暂不支持离线下载。" : "无法读取 MP4，请重新解析或更换来源。");
    }

    @Override
    public final void onTracksChanged(Tracks tracks) {
        // Any track whose format has DRM init data fails the session with the DRM message, even
        // after the quality was offered.
        for (Tracks.Group group : tracks.getGroups()) {
            for (int i = 0; i < group.length; i++) {
                if (group.getTrackFormat(i).drmInitData != null) {
                    session.reportError("此视频受 DRM 保护，暂不支持离线下载。");
                    return;
                }
            }
        }
    }
}
