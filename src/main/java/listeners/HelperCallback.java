package listeners;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.offline.DownloadHelper;

import cn.obdador.player.StreamSession;

import java.io.IOException;

/**
 * Receives the prepared HLS stream of a {@link StreamSession}: offers one quality per video track,
 * or fails the session with a message the user can act on.
 */
public final class HelperCallback implements DownloadHelper.Callback {
    public final StreamSession session;

    public HelperCallback(StreamSession session) {
        this.session = session;
    }

    @Override
    public final void onPrepared(DownloadHelper helper, boolean tracksInfoAvailable) {
        if (session.closed || helper.getPeriodCount() == 0) {
            session.reportError("未能锁定下载画质，请更换来源。");
            return;
        }
        for (Tracks.Group group : helper.getTracks(0).getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int i = 0; i < group.length; i++) {
                Format format = group.getTrackFormat(i);
                session.labels.add((format.height > 0 ? format.height + "p" : "原画") + " · HLS");
                session.formats.add(new TrackSelectionOverride(group.getMediaTrackGroup(), i));
            }
        }
        // With no video track there is nothing to choose, so the session fails here.
        if (session.labels.isEmpty()) {
            session.reportError("未能锁定下载画质，请更换来源。");
            return;
        }
        StreamSession.notifyPrepared(session);
    }

    @Override
    public final void onPrepareError(DownloadHelper helper, IOException e) {
        session.reportError(e instanceof DownloadHelper.LiveContentUnsupportedException
                ? "直播或仍在更新的视频不能离线下载。"
                : "无法读取片源，地址可能过期或不支持下载。请重新解析或更换来源。");
    }
}
