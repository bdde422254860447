/*
 * Holds one pending download: the source JSON, an optional media engine and download helper, and
 * two lists read at the same index, one of track selections and one of quality labels.
 * startIfReady marks the session prepared once and passes the labels to the owning activity if its
 * generation is still current, closing the session otherwise. buildRequest then turns a chosen
 * index into a DownloadRequest, either a plain file request when there is no helper or one built
 * from per-period track selections. close releases the helper and engine once, and showError
 * closes before reporting. After close, startIfReady and showError return at once and buildRequest
 * throws.
 */
package app.download;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import app.async.Assertions;
import app.callbacks.GenerationCallback;
import app.collect.ArrayImmutableList;
import app.collect.ImmutableList;
import app.collect.ImmutableListIterator;
import app.media.MediaEngine;
import app.media.MediaRenderer;
import app.media.RendererException;
import app.media.RendererSet;
import app.mediacore.MimeTypes;
import app.mediacore.SourceConfig;
import app.mediacore.TrackSelection;
import app.offline.DownloadRequest;
import app.offline.MediaDownloadHelper;
import app.offline.SourcePreparer;
import app.trackselect.MediaTrackSelector;
import app.trackselect.SelectionParameters;
import app.trackselect.SelectionParametersBuilder;
import cn.obdador.player.DownloadActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadSession implements AutoCloseable {
    public final JSONObject info;
    public final Context appContext;
    public final androidx.lifecycle.c0_2 lifecycle;
    public final GenerationCallback activityRef;
    public MediaEngine player;
    public MediaDownloadHelper downloadTask;
    public final ArrayList formats = new ArrayList<>();
    public final ArrayList qualities = new ArrayList<>();
    /**
     * Set only by startIfReady; buildRequest throws until it is true.
     */
    public boolean prepared;
    /**
     * Set once by close; nothing in this class resets it.
     */
    public boolean closed;
    /**
     * Runs on the main looper; startIfReady and close remove any pending cancelTask from it, so
     * that task cannot run after either call.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final androidx.activity.i_2 cancelTask = new androidx.activity.i_2(this, 21);

    public DownloadSession(Context appContext, JSONObject info, androidx.lifecycle.c0_2 lifecycle, GenerationCallback activityRef) {
        // Keeps the application context rather than the caller's, so the session does not hold an
        // Activity context.
        this.appContext = appContext.getApplicationContext();
        this.info = info;
        this.lifecycle = lifecycle;
        this.activityRef = activityRef;
    }

    /**
     * Runs its work once: the first call sets prepared, and later calls, or any call after close,
     * return immediately.
     */
    public static void startIfReady(DownloadSession session) {
        if (session.closed || session.prepared) {
            return;
        }
        // Set before the generation check, so a stale session is also marked prepared before it
        // closes itself.
        session.prepared = true;
        session.handler.removeCallbacks(session.cancelTask);
        GenerationCallback activityRef = session.activityRef;
        // Copies the labels into a new array, so later changes to qualities do not change what the
        // activity holds.
        String[] strArr = (String[]) session.qualities.toArray(new String[0]);
        DownloadActivity downloadActivity = (DownloadActivity) activityRef.target;
        int i = activityRef.generation;
        if (downloadActivity.isCurrentGeneration(i)) {
            downloadActivity.qualityLabels = strArr;
            // If the activity has not started, the labels are only stored and no dialog is shown
            // from here.
            if (downloadActivity.started) {
                downloadActivity.showQualityDialog(session, i);
            }
        } else {
            // isCurrentGeneration rejected the captured generation, so this session belongs to an
            // outdated activity state and releases itself.
            session.close();
        }
    }

    @Override
    public final void close() {
        // Makes close idempotent. The helper is released first (preparer, selector, renderers),
        // then the engine, and each reference is nulled.
        if (this.closed) {
            return;
        }
        this.closed = true;
        this.handler.removeCallbacks(this.cancelTask);
        MediaDownloadHelper helper = this.downloadTask;
        if (helper != null) {
            SourcePreparer preparer = helper.preparer;
            // The released flag ensures the preparer is sent its message at most once, even across
            // sessions that share it.
            if (preparer != null && !preparer.released) {
                preparer.released = true;
                preparer.handler.sendEmptyMessage(4);
            }
            helper.trackSelector.release();
            RendererSet rendererSet = helper.rendererSet;
            // Only mode 0 resets its renderers; for any other mode they are left untouched.
            switch (rendererSet.mode) {
                case 0:
                    for (MediaRenderer renderer : rendererSet.items) {
                        Assertions.checkState(renderer.state == 0);
                        renderer.reset();
                    }
                    break;
                default:
                    break;
            }
            this.downloadTask = null;
        }
        MediaEngine mediaEngine = this.player;
        if (mediaEngine != null) {
            mediaEngine.release();
            this.player = null;
        }
    }

    public final void showError(String str) {
        if (this.closed) {
            return;
        }
        // Closing first sets closed, so a second error on the same session returns early and is
        // never shown.
        close();
        GenerationCallback activityRef = this.activityRef;
        DownloadActivity downloadActivity = (DownloadActivity) activityRef.target;
        int i = activityRef.generation;
        if (downloadActivity.isCurrentGeneration(i)) {
            downloadActivity.showStatus(str, false);
        }
    }

    public final DownloadRequest buildRequest(int quality) {
        int i_quality;
        // startIfReady must have run and close must not have. Otherwise no request can be built.
        if (this.closed || !this.prepared) {
            throw new IllegalStateException("Download not prepared");
        }
        JSONObject info = this.info;
        ArrayList qualities = this.qualities;
        // Clamps the index into the label list. For example, with 3 labels, 5 becomes 2 and -1
        // becomes 0. With an empty list the index is 0, and get(0) throws
        // IndexOutOfBoundsException.
        i_quality = Math.max(0, Math.min(quality, qualities.size() - 1));
        try {
            // Writes the chosen label and a schema number into the session's own info object, so
            // they end up in the payload bytes below. A JSONException is ignored, and the payload
            // is built from whatever info then holds.
            info.put("quality", qualities.get(i_quality));
            info.put("schema", 1);
        } catch (JSONException ignored) {
        }
        byte[] bytes = info.toString().getBytes(StandardCharsets.UTF_8);
        String id = info.optString("id");
        // This path returns with an empty stream-key list and is not subject to the empty-key
        // check at the end.
        if (this.downloadTask == null) {
            // Plain file download without track selection.
            Uri parse = Uri.parse(info.optString("media_url"));
            String contentType = "video/mp4";
            String mimeType = MimeTypes.normalize(contentType);
            return new DownloadRequest(id, parse, mimeType, ArrayImmutableList.EMPTY, null, null, bytes, null, null);
        }
        // Starts from the helper's defaults and adds one override: the selection at the same
        // clamped index as the chosen label. This is why formats and qualities must line up entry
        // for entry.
        SelectionParameters defaults = MediaDownloadHelper.DEFAULT_PARAMETERS;
        SelectionParametersBuilder builder = new SelectionParametersBuilder(defaults);
        builder.addOverride((TrackSelection) this.formats.get(i_quality));
        SelectionParameters parameters = new SelectionParameters(builder);
        int i = 0;
        while (true) {
            MediaDownloadHelper helper = this.downloadTask;
            // When stage is 0 the count stays 0, so no period is processed and only the source
            // fields are read below.
            int periodCount = 0;
            if (helper.stage != 0) {
                Assertions.checkState(helper.stage != 0);
                Assertions.checkState(helper.prepared);
                periodCount = helper.preparer.periods.length;
            }
            if (i >= periodCount) {
                break;
            }
            MediaDownloadHelper current = this.downloadTask;
            try {
                current.assertPrepared();
                current.assertPrepared();
                // Clears this period's selections for every renderer before selecting, so earlier
                // selections for the period do not carry over.
                for (int j = 0; j < current.rendererSet.count(); j++) {
                    current.selections[i][j].clear();
                }
                MediaTrackSelector selector = current.trackSelector;
                selector.setParameters(parameters);
                current.selectTracks(i);
                // Run the selection once more for every single override.
                ImmutableListIterator overrides = ((ImmutableList) parameters.overrides.values()).listIterator(0);
                while (overrides.hasNext()) {
                    TrackSelection override = (TrackSelection) overrides.next();
                    SelectionParametersBuilder single = new SelectionParametersBuilder(parameters);
                    single.applyOverride(override);
                    selector.setParameters(new SelectionParameters(single));
                    current.selectTracks(i);
                }
                i++;
            } catch (RendererException e) {
                // A RendererException while selecting stops the whole build as an unchecked
                // IllegalStateException.
                throw new IllegalStateException(e);
            }
        }
        MediaDownloadHelper downloadHelper = this.downloadTask;
        // The request's URI, normalized MIME type and cache key come from the helper's source, not
        // from info.
        SourceConfig sourceContainer = downloadHelper.source;
        Uri uri = sourceContainer.uri;
        String mimeType2 = MimeTypes.normalize(sourceContainer.mimeType);
        String keyId = sourceContainer.cacheKey;
        List contentTypeList = null;
        // Stream keys are collected only at stage 2. For each period, the renderer selections are
        // flattened into one list, which is cleared per period, and converted by that period's
        // streamKeysOf. At any other stage the list stays empty and the check below throws.
        if (downloadHelper.stage == 2) {
            downloadHelper.assertPrepared();
            ArrayList arrayList = new ArrayList<>();
            ArrayList periodSelections = new ArrayList<>();
            int length = downloadHelper.selections.length;
            for (int periodIndex = 0; periodIndex < length; periodIndex++) {
                periodSelections.clear();
                int length1 = downloadHelper.selections[periodIndex].length;
                for (int rendererIndex = 0; rendererIndex < length1; rendererIndex++) {
                    periodSelections.addAll(downloadHelper.selections[periodIndex][rendererIndex]);
                }
                arrayList.addAll(downloadHelper.preparer.periods[periodIndex].streamKeysOf(periodSelections));
            }
            contentTypeList = arrayList;
        }
        if (contentTypeList == null) {
            contentTypeList = ArrayImmutableList.EMPTY;
        }
        DownloadRequest downloadRequest = new DownloadRequest(id, uri, mimeType2, contentTypeList, null, keyId, bytes, null, null);
        // The helper path never returns a request without stream keys; it fails with a user-facing
        // message instead.
        if (downloadRequest.streamKeys.isEmpty()) {
            throw new IllegalStateException("未能锁定下载画质，请更换来源");
        }
        return downloadRequest;
    }
}
