package cn.obdador.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.offline.DownloadHelper;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import com.google.common.collect.ImmutableList;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import callbacks.PrepareCallback;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prepares one stream for offline download: collects the selectable qualities, hands them to
 * {@link DownloadActivity}, and builds the {@link DownloadRequest} for the chosen one.
 */
public final class StreamSession implements AutoCloseable {
  public final Context appContext;
  public final JSONObject json;
  public final DataSource.Factory config;
  public final PrepareCallback callback;
  public final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * formats and labels are index-aligned: entry i of formats is the track override for label i, or
   * null for the plain MP4 option.
   */
  public final ArrayList<TrackSelectionOverride> formats = new ArrayList<>();
  public final ArrayList<String> labels = new ArrayList<>();
  public ExoPlayer player;
  public DownloadHelper downloader;
  public boolean closed;
  public boolean prepared;
  /**
   * Cancelled once the session is prepared or closed.
   */
  public final TaskRunnable timeoutTask = new TaskRunnable(this, 4);

  public StreamSession(Context context, JSONObject json, DataSource.Factory config, PrepareCallback callback) {
    // Keeps the application context, so the session holds no activity.
    appContext = context.getApplicationContext();
    this.json = json;
    this.config = config;
    this.callback = callback;
  }

  /**
   * Takes effect at most once per open session. A stale request id closes the session, and an
   * invisible owner only stores the qualities.
   */
  public static void notifyPrepared(StreamSession session) {
    if (session.closed || session.prepared) return;
    session.prepared = true;
    session.handler.removeCallbacks(session.timeoutTask);
    PrepareCallback ref = session.callback;
    String[] options = session.labels.toArray(new String[0]);
    DownloadActivity owner = (DownloadActivity) ref.target;
    int token = ref.requestId;
    if (!owner.isCurrentRequest(token)) {
      session.close();
      return;
    }
    owner.qualities = options;
    if (owner.visible) {
      owner.showQualityPicker(session, token);
    }
  }

  @Override
  public final void close() {
    // Idempotent. It cancels the timeout, tears down the helper, then releases the player.
    if (closed) return;
    closed = true;
    handler.removeCallbacks(timeoutTask);
    DownloadHelper downloader = this.downloader;
    if (downloader != null) {
      downloader.release();
      this.downloader = null;
    }
    if (player != null) {
      player.release();
      player = null;
    }
  }

  /**
   * Closes first, so any later error is dropped. The message is shown only if the request is still
   * current.
   */
  public final void reportError(String message) {
    if (closed) return;
    close();
    PrepareCallback ref = callback;
    DownloadActivity owner = (DownloadActivity) ref.target;
    int token = ref.requestId;
    if (owner.isCurrentRequest(token)) owner.showStatus(message, false);
  }

  /**
   * Throws IllegalStateException unless the session is prepared and still open.
   */
  public final DownloadRequest createDownloadInfo(int index) {
    if (closed || !prepared) {
      throw new IllegalStateException("Download not prepared");
    }
    // Out-of-range choices are clamped, e.g. -1 gives 0, and 7 with three labels gives 2.
    index = Math.max(0, Math.min(index, labels.size() - 1));
    try {
      // This changes the session's json, so the chosen label and schema 1 end up in the metadata
      // bytes below.
      json.put("quality", labels.get(index)).put("schema", 1);
    } catch (JSONException ignored) {
    }
    byte[] metadata = json.toString().getBytes(StandardCharsets.UTF_8);
    String id = json.optString("id");
    // With a DownloadHelper the request carries the selected stream keys. Without one, it is a
    // plain MP4 request for media_url with no stream keys.
    if (downloader != null) {
      DefaultTrackSelector.Parameters defaults = DownloadHelper.DEFAULT_TRACK_SELECTOR_PARAMETERS;
      DefaultTrackSelector.Parameters.Builder builder = defaults.buildUpon();
      builder.addOverride(formats.get(index));
      DefaultTrackSelector.Parameters filter = builder.build();
      int period = 0;
      while (true) {
        DownloadHelper helper = downloader;
        int periodCount;
        periodCount = helper.getPeriodCount();
        if (period >= periodCount) {
          break;
        }
        // Replace the selection of this period with the chosen quality, then apply each
        // override on its own.
        DownloadHelper target = downloader;
        target.replaceTrackSelections(period, filter);
        period++;
      }
      DownloadHelper helper = downloader;
      DownloadRequest request = helper.getDownloadRequest(id, metadata);
      if (request.streamKeys.isEmpty()) {
        throw new IllegalStateException("未能锁定下载画质，请更换来源");
      }
      return request;
    }
    Uri uri = Uri.parse(json.optString("media_url"));
    String mime = "video/mp4";
    return new DownloadRequest.Builder(id, uri).setMimeType(mime).setData(metadata).build();
  }
}
