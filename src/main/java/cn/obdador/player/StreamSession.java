package cn.obdador.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayerImpl;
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
import checks.AddressChecks;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prepares one stream for offline download: collects the selectable qualities, hands them to
 * {@link DownloadActivity}, and builds the {@link DownloadRequest} for the chosen one.
 */
public final class StreamSession implements AutoCloseable {
  public final Context appContext;
  public final JSONObject json;
  public final AddressChecks config;
  public final PrepareCallback callback;
  public final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * formats and labels are index-aligned: entry i of formats is the track override for label i, or
   * null for the plain MP4 option.
   */
  public final ArrayList<TrackSelectionOverride> formats = new ArrayList<>();
  public final ArrayList<String> labels = new ArrayList<>();
  public ExoPlayerImpl player;
  public DownloadHelper downloader;
  public boolean closed;
  public boolean prepared;
  /**
   * Cancelled once the session is prepared or closed.
   */
  public final TaskRunnable timeoutTask = new TaskRunnable(this, 4);

  public StreamSession(Context context, JSONObject json, AddressChecks config, PrepareCallback callback) {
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
      DownloadHelper.MediaPreparer preparer = downloader.l;
      // Stops the preparer only if it is not already flagged, so the message is sent once.
      if (preparer != null && !preparer.s) {
        preparer.s = true;
        preparer.o.sendEmptyMessage(4);
      }
      downloader.d.e();
      o0.l_2 capabilities = downloader.e;
      switch (capabilities.a) {
        case 0:
          for (o0.f_2 renderer : capabilities.b) {
            h0.e_2.g(renderer.p == 0);
            renderer.s();
          }
          break;
        default:
          break;
      }
      this.downloader = null;
    }
    if (player != null) {
      player.n1();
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
      DefaultTrackSelector.Parameters defaults = DownloadHelper.q;
      DefaultTrackSelector.Parameters.Builder builder = new DefaultTrackSelector.Parameters.Builder(defaults);
      builder.n(formats.get(index));
      DefaultTrackSelector.Parameters filter = new DefaultTrackSelector.Parameters(builder);
      int period = 0;
      while (true) {
        DownloadHelper helper = downloader;
        int mode = helper.c;
        int periodCount;
        // When c is 0 the loop sees zero periods and no selection is applied.
        if (mode == 0) {
          periodCount = 0;
        } else {
          h0.e_2.g(mode != 0);
          h0.e_2.g(helper.i);
          periodCount = helper.l.r.length;
        }
        if (period >= periodCount) {
          break;
        }
        // Replace the selection of this period with the chosen quality, then apply each
        // override on its own.
        DownloadHelper target = downloader;
        try {
          target.b();
          target.b();
          for (int track = 0; track < target.e.b(); track++) {
            target.o[period][track].clear();
          }
          DefaultTrackSelector selector = target.d;
          selector.g(filter);
          target.c(period);
          Iterator iterator = filter.D.e_3().g_4();
          while (iterator.hasNext()) {
            TrackSelectionOverride format = (TrackSelectionOverride) iterator.next();
            DefaultTrackSelector.Parameters.Builder single = new DefaultTrackSelector.Parameters.Builder(filter);
            single.h(format);
            selector.g(new DefaultTrackSelector.Parameters(single));
            target.c(period);
          }
        } catch (ExoPlaybackException error) {
          // ExoPlaybackException is rethrown unchecked, so callers get IllegalStateException.
          throw new IllegalStateException(error);
        }
        period++;
      }
      DownloadHelper helper = downloader;
      MediaItem.LocalConfiguration source = helper.a;
      Uri uri = source.a;
      String mime = e0.o0_2.m(source.b);
      MediaItem.DrmConfiguration drm = source.c;
      List streams = null;
      byte[] keySetId = null;
      if (drm != null) {
        byte[] raw = drm.h;
        // keySetId is copied, so the request does not share the configuration's array.
        keySetId = raw != null ? Arrays.copyOf(raw, raw.length) : null;
      }
      String cache = source.f;
      // Stream keys are collected only when c is 2; otherwise streams stays empty.
      if (helper.c == 2) {
        helper.b();
        ArrayList collected = new ArrayList<>();
        streams = collected;
        ArrayList selections = new ArrayList<>();
        int periods = helper.o.length;
        for (int p = 0; p < periods; p++) {
          // One selections list is reused and cleared for each period.
          selections.clear();
          int renderers = helper.o[p].length;
          for (int r = 0; r < renderers; r++) {
            selections.addAll(helper.o[p][r]);
          }
          collected.addAll(helper.l.r[p].h(selections));
        }
      }
      if (streams == null) {
        streams = ImmutableList.of();
      }
      DownloadRequest request = new DownloadRequest(id, uri, mime, streams, keySetId, cache, metadata,
          null, null);
      if (request.l.isEmpty()) {
        throw new IllegalStateException("未能锁定下载画质，请更换来源");
      }
      return request;
    }
    Uri uri = Uri.parse(json.optString("media_url"));
    String mime = e0.o0_2.m("video/mp4");
    return new DownloadRequest(id, uri, mime, ImmutableList.of(), null, null, metadata,
        null, null);
  }
}
