/*
 * Packs many small callbacks into one class: each instance holds a kind code and a target object,
 * and whichever interface method the caller invokes casts the target to the type that method
 * expects. Several methods switch on kind to pick a branch, so the kind must match both the
 * target's type and the interface the instance is handed to. A mismatch only shows up as a
 * ClassCastException when the callback fires. The callbacks cover listener fan-out, stats updates,
 * codec matching, screen responses, cache keys, download progress, caption parsing, and checking
 * and launching a downloaded update.
 */
package app.core;

import analytics.EventTime;
import analytics.StatsCollector;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.lifecycle.Lifecycle;

import app.async.ByteReader;
import app.async.Consumer;
import app.async.DownloadConstants;
import app.async.ItemListener;

import cache.CacheCallback;
import cache.CacheHook;

import cn.obdador.player.LoginActivity;
import cn.obdador.player.MainActivity;
import cn.obdador.player.UpdateActivity;

import codec.CodecInfo;
import codec.KeyResolver;
import codec.SessionSink;

import common.DecodedOutput;
import common.EventListener;
import common.Format;
import common.MediaItemHolder;
import common.MediaPeriodInfo;
import common.MetadataSnapshot;
import common.PlaybackEvent;
import common.SampleRange;

import data.DataRequest;

import app.download.AppUpdater;
import app.download.LoginClickTask;
import app.download.ResponseCallback;
import app.download.UpdateInfo;

import extract.CaptionUtil;
import extract.TimeConverter;
import extract.TimedDataConsumer;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import media.FrameCounts;
import app.media.LoadControlState;

import offline.DownloadJob;
import offline.DownloadProgressListener;
import offline.DownloadRequest;

import org.json.JSONObject;

import provider.FileUris;

import seek.PositionMapper;

import selection.SampleListFactory;
import selection.SelectionParameters;
import selection.TrackCandidate;

import source.LoadInfo;
import source.LoadRecord;

import store.CacheHolder;

import text.CaptionGroup;

import util.AudioUtils;

import y2.d0_2;
import y2.g0_2;
import y2.v0_2;

public final class ActionDispatcher implements Consumer, TimedDataConsumer, ItemListener, PositionMapper, SessionSink, CacheCallback, ResponseCallback, CacheHook, SampleListFactory {
    // Selects which of the callbacks below this instance performs.
    public final int kind;
    /**
     * The object every callback acts on. Its runtime type depends on kind and on which method is
     * called, and it is cast without a check.
     */
    public final Object target;

    public ActionDispatcher(final Object t, final int kind) {
        this.kind = kind;
        this.target = t;
    }

    /**
     * Applies the stored payload to o. Kinds 3 to 9 forward it to an EventListener, kinds 11 to 13
     * update a StatsCollector, and any other kind, 10 included, falls to the default branch.
     */
    @Override
    public void onItem(final Object o) {
        switch (this.kind) {
            case 3: {
                final PlaybackEvent playbackEvent = (PlaybackEvent)this.target;
                ((EventListener)o).onPlaybackEvent(playbackEvent);
                break;
            }
            case 4: {
                final MediaItemHolder mediaItemHolder = (MediaItemHolder)this.target;
                ((EventListener)o).onMediaItem(mediaItemHolder);
                break;
            }
            case 5: {
                final MediaPeriodInfo mediaPeriodInfo = (MediaPeriodInfo)this.target;
                ((EventListener)o).onMediaPeriodInfo(mediaPeriodInfo);
                break;
            }
            case 6: {
                final CaptionGroup captionGroup = (CaptionGroup)this.target;
                ((EventListener)o).onCaptionsChanged(captionGroup);
                break;
            }
            // Kind 7 does not pass the state itself. It unwraps the event held in the state's
            // snapshot and reuses the same onPlaybackEvent callback as kind 3.
            case 7: {
                final LoadControlState loadControlState = (LoadControlState)this.target;
                ((EventListener)o).onPlaybackEvent(loadControlState.snapshot.playbackEvent);
                break;
            }
            case 8: {
                final DecodedOutput decodedOutput = (DecodedOutput)this.target;
                ((EventListener)o).onDecodedOutput(decodedOutput);
                break;
            }
            case 9: {
                final List list = (List)this.target;
                ((EventListener)o).onItemsChanged(list);
                break;
            }
            case 11: {
                final StatsCollector stats = (StatsCollector)o;
                // Replaces any earlier metadata on the collector rather than merging with it.
                stats.metadata = (MetadataSnapshot)this.target;
                break;
            }
            case 12: {
                final FrameCounts frameCounts = (FrameCounts)this.target;
                final StatsCollector stats = (StatsCollector)o;
                // Counts accumulate across calls: frame counts of 2 and then 3 dropped raise
                // totalDropped by 5 in all.
                stats.totalDropped += frameCounts.dropped;
                stats.totalSkipped += frameCounts.skipped;
                break;
            }
            case 13: {
                final LoadInfo loadInfo = (LoadInfo)this.target;
                final StatsCollector stats = (StatsCollector)o;
                stats.getClass();
                stats.lastLoadKind = loadInfo.kind;
                break;
            }
            default: {
                ((StatsCollector)o).getClass();
                break;
            }
        }
    }

    /**
     * Hands each incoming RetryListener to a() on the d0_2 target. Decoder.decodeBytes builds an
     * instance of kind 0 this way to gather every decoded result.
     */
    @Override
    public void accept(final Object o) {
        ((d0_2)this.target).a((RetryListener)o);
    }

    /**
     * Returns 1 only when the codec's MIME type equals the format's own or the alternate from
     * KeyResolver, and the codec reports both support and compatibility. The MIME test runs first,
     * so support checks never run on a codec of another type. codecInfo.mimeType must be non-null,
     * because equals is called on it.
     */
    @Override
    public int matches(final Object o) {
        final Format format = (Format)this.target;
        final CodecInfo codecInfo = (CodecInfo)o;
        final String mimeType = codecInfo.mimeType;
        if (!mimeType.equals(format.mimeType) && !mimeType.equals(KeyResolver.alternateMimeType(format))) {
            return 0;
        }
        if (codecInfo.isFormatSupported(format, false) && codecInfo.isCompatible(format)) {
            return 1;
        }
        return 0;
    }

    /**
     * Kinds 23 and 24 have their own branches. Every other kind treats target as the MainActivity.
     */
    @Override
    public void onResponse(final JSONObject jsonObject, final String s, final int n) {
        switch (this.kind) {
            default: {
                final MainActivity mainActivity = (MainActivity)this.target;
                // Drops the response when isAlive() is false, so no screen state is touched.
                if (!mainActivity.isAlive()) {
                    return;
                }
                // A non-null message marks a failure: code 401 opens the login screen and any
                // other code shows the message. A null message renders the content.
                if (s != null) {
                    if (n == 401) {
                        mainActivity.startActivity(new Intent((Context)mainActivity, (Class)LoginActivity.class));
                    }
                    else {
                        mainActivity.showError(s);
                    }
                }
                else {
                    mainActivity.renderContent();
                }
                break;
            }
            case 24: {
                final LoginActivity.LoginViewModel loginViewModel = (LoginActivity.LoginViewModel)this.target;
                loginViewModel.getClass();
                // The receive time, result and error are stored and busy is cleared before the
                // listener runs, so the listener sees the finished state. With no listener, the
                // fields are only stored.
                loginViewModel.requestTime = System.currentTimeMillis();
                loginViewModel.busy = false;
                loginViewModel.resultReady = true;
                loginViewModel.result = jsonObject;
                loginViewModel.error = s;
                final LoginClickTask listener = loginViewModel.listener;
                if (listener != null) {
                    listener.run();
                    break;
                }
                break;
            }
            case 23: {
                final LoginActivity loginActivity = (LoginActivity)this.target;
                if (!loginActivity.isAlive()) {
                    return;
                }
                // oauthEnabled is set on failure as well as on success.
                loginActivity.oauthEnabled = true;
                // On success, each button flag is the matching boolean inside oauth_providers, and
                // a missing object hides both. On failure, both buttons are shown rather than
                // hidden.
                if (s == null) {
                    final JSONObject optJSONObject = jsonObject.optJSONObject("oauth_providers");
                    loginActivity.showGoogle = (optJSONObject != null && optJSONObject.optBoolean("google"));
                    loginActivity.showGithub = (optJSONObject != null && optJSONObject.optBoolean("github"));
                }
                else {
                    loginActivity.showGoogle = true;
                    loginActivity.showGithub = true;
                }
                loginActivity.updateOAuthButtons();
                break;
            }
        }
    }

    /**
     * Builds one TrackCandidate per position of sampleRange, pairing index j with array[j]. array
     * therefore needs at least sampleRange.length entries. Every candidate shares n and the same
     * SelectionParameters.
     */
    @Override
    public v0_2 createSamples(final int n, final SampleRange sampleRange, final int[] array) {
        final SelectionParameters parameters = (SelectionParameters)this.target;
        final d0_2 builder = g0_2.i();
        for (int j = 0; j < sampleRange.length; ++j) {
            builder.a((Object)new TrackCandidate(n, sampleRange, j, parameters, array[j]));
        }
        return (v0_2)builder.f();
    }

    /**
     * Both branches build prefix|suffix. The suffix is the request key or, when that is null, the
     * URI text, so uri must be non-null in that case. Kind 26 uses target as the string prefix;
     * other kinds use the DownloadRequest id. Example: prefix abc with key k1 gives abc|k1.
     */
    @Override
    public String buildCacheKey(final DataRequest request) {
        switch (this.kind) {
            case 26: {
                final StringBuilder sb = new StringBuilder();
                sb.append((String)this.target);
                sb.append("|");
                String a;
                if (request.key != null) {
                    a = request.key;
                }
                else {
                    a = request.uri.toString();
                }
                sb.append(a);
                return sb.toString();
            }
            default: {
                final StringBuilder sb2 = new StringBuilder();
                sb2.append(((DownloadRequest)this.target).id);
                sb2.append("|");
                String a2;
                if (request.key != null) {
                    a2 = request.key;
                }
                else {
                    a2 = request.uri.toString();
                }
                sb2.append(a2);
                return sb2.toString();
            }
        }
    }

    @Override
    public void onProgress(final long n, final long n2, final long n3) {
        final DownloadJob job = (DownloadJob)this.target;
        // With no listener attached, progress is dropped without computing anything.
        if (job.progressListener == null) {
            return;
        }
        float r;
        // A total of -1 or 0 is reported with percent -1 instead of calling percent(n2, n). For
        // example, 50 of 200 reports n, n2 and whatever percent returns for those two values.
        if (n == -1L || n == 0L) {
            r = -1.0f;
        }
        else {
            r = DownloadConstants.percent(n2, n);
        }
        final DownloadProgressListener e = job.progressListener;
        e.getClass();
        e.onProgress(n, n2, r);
    }

    @Override
    public void dispatchEvent(final long n, final ByteReader byteReader) {
        switch (this.kind) {
            // Kind 15 parses through consume and every other kind through consumeUnregistered.
            // Both write into the outputs of the CacheHolder target.
            case 15: {
                CaptionUtil.consume(n, byteReader, ((CacheHolder)this.target).outputs);
                break;
            }
            default: {
                CaptionUtil.consumeUnregistered(n, byteReader, ((CacheHolder)this.target).outputs);
                break;
            }
        }
    }

    public void showInstallResult(final File file, final String s) {
        final UpdateActivity updateActivity = (UpdateActivity)this.target;
        // installing is cleared before the liveness check, so it resets even when nothing is
        // shown.
        updateActivity.installing = false;
        if (!updateActivity.isAlive()) {
            return;
        }
        // The screen is refreshed from the manager status first. A non-null s then becomes the
        // hint, and the installer is not launched.
        updateActivity.renderState(updateActivity.manager.status);
        if (s != null) {
            updateActivity.installHintView.setText((CharSequence)s);
            return;
        }
        // When h.c compares below Lifecycle.State.RESUMED, the installer is not started and a
        // fixed hint is shown instead.
        if (updateActivity.h.c.compareTo(Lifecycle.State.RESUMED) < 0) {
            updateActivity.installHintView.setText((CharSequence)"\u5b89\u88c5\u5305\u5df2\u51c6\u5907\u597d\uff0c\u8bf7\u70b9\u51fb\u5b89\u88c5\u66f4\u65b0\u3002");
            return;
        }
        try {
            // The URI comes from FileUris with the package name plus .updates as authority. It is
            // set both as the intent data with the APK MIME type and as raw-URI clip data.
            final Uri d = FileUris.getUriForFile((Context)updateActivity, updateActivity.getPackageName() + ".updates", file);
            final Intent addFlags = new Intent("android.intent.action.VIEW").setDataAndType(d, "application/vnd.android.package-archive").addFlags(1);
            addFlags.setClipData(ClipData.newRawUri((CharSequence)"Nightjar update", d));
            updateActivity.startActivity(addFlags);
            updateActivity.installHintView.setText((CharSequence)"\u8bf7\u5728\u7cfb\u7edf\u754c\u9762\u786e\u8ba4\u5b89\u88c5\u3002\u5982\u53d6\u6d88\u5b89\u88c5\uff0c\u53ef\u8fd4\u56de\u540e\u518d\u6b21\u70b9\u51fb\u201c\u5b89\u88c5\u66f4\u65b0\u201d\u3002");
        }
        catch (Exception ex) {
            // Any exception while building or starting the intent, such as no activity to handle
            // it, leaves a fixed error hint.
            updateActivity.installHintView.setText((CharSequence)"\u65e0\u6cd5\u6253\u5f00\u7cfb\u7edf\u5b89\u88c5\u5668\uff0c\u8bf7\u786e\u8ba4\u7cfb\u7edf\u652f\u6301\u5b89\u88c5 APK \u540e\u91cd\u8bd5\u3002");
        }
    }

    // Accepts the downloaded APK only if it is a newer build of this app signed with the same certificates.
    public void verifyApk(final File file, final UpdateInfo updateInfo) throws PackageManager.NameNotFoundException, IOException {
        final AppUpdater appUpdater = (AppUpdater)this.target;
        final Context appContext = appUpdater.appContext;
        final PackageManager packageManager = appContext.getPackageManager();
        // The same flag, chosen by SDK level, is used for both the archive and the installed
        // package, so their signature data are read alike.
        int n;
        if (Build.VERSION.SDK_INT >= 28) {
            n = PackageManager.GET_SIGNING_CERTIFICATES;
        }
        else {
            n = 64;
        }
        final PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), n);
        final PackageInfo packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), n);
        // First gate: the archive must parse, its package name must equal both this app's and
        // updateInfo's, and its version code must equal the advertised one.
        if (packageArchiveInfo != null && appContext.getPackageName().equals(packageArchiveInfo.packageName) && updateInfo.packageName.equals(packageArchiveInfo.packageName) && AppUpdater.getVersionCode(packageArchiveInfo) == updateInfo.versionCode) {
            // The archive must also be strictly newer than the installed build, the installed code
            // must be positive, and the version names must match. Installed 41 with archive 41
            // fails; archive 42 passes.
            if (AppUpdater.getVersionCode(packageArchiveInfo) <= AppUpdater.getVersionCode(packageInfo) || AppUpdater.getVersionCode(packageInfo) <= 0L || !updateInfo.versionName.equals(packageArchiveInfo.versionName)) {
                throw new IOException("\u5b89\u88c5\u5305\u7248\u672c\u6216\u5e94\u7528\u6807\u8bc6\u4e0d\u5339\u914d");
            }
            final ApplicationInfo applicationInfo = packageArchiveInfo.applicationInfo;
            // A missing applicationInfo, or a minSdkVersion above appUpdater.sdkVersion, leads to
            // the IOException thrown after this block.
            if (applicationInfo != null && applicationInfo.minSdkVersion <= appUpdater.sdkVersion) {
                final byte[][] signatureBytes = AppUpdater.getSignatureBytes(packageInfo);
                final byte[][] signatureBytes2 = AppUpdater.getSignatureBytes(packageArchiveInfo);
                // Both sides need a non-empty signature list of equal length. An installed app
                // with no signatures fails rather than passes.
                if (signatureBytes == null || signatureBytes2 == null || signatureBytes.length == 0 || signatureBytes.length != signatureBytes2.length) {
                    throw new IOException("\u5b89\u88c5\u5305\u7b7e\u540d\u4e0e\u5f53\u524d\u5e94\u7528\u4e0d\u4e00\u81f4\uff0c\u5df2\u505c\u6b62\u5b89\u88c5");
                }
                final String[] array = new String[signatureBytes.length];
                final String[] array2 = new String[signatureBytes2.length];
                for (int i = 0; i < signatureBytes.length; ++i) {
                    if (signatureBytes[i] == null || signatureBytes2[i] == null) {
                        throw new IOException("\u5b89\u88c5\u5305\u7b7e\u540d\u4e0e\u5f53\u524d\u5e94\u7528\u4e0d\u4e00\u81f4\uff0c\u5df2\u505c\u6b62\u5b89\u88c5");
                    }
                    array[i] = AudioUtils.fingerprint(signatureBytes[i]);
                    array2[i] = AudioUtils.fingerprint(signatureBytes2[i]);
                }
                // Fingerprints are sorted before comparing, so signer order does not matter. Each
                // side must still hold the same fingerprints with the same count.
                Arrays.sort(array);
                Arrays.sort(array2);
                if (!Arrays.equals(array, array2)) {
                    throw new IOException("\u5b89\u88c5\u5305\u7b7e\u540d\u4e0e\u5f53\u524d\u5e94\u7528\u4e0d\u4e00\u81f4\uff0c\u5df2\u505c\u6b62\u5b89\u88c5");
                }
                // Returning normally is the only acceptance; every other path here throws.
                return;
            }
            throw new IOException("\u6b64\u5b89\u88c5\u5305\u4e0d\u652f\u6301\u5f53\u524d Android \u7248\u672c");
        }
        else {
            throw new IOException("\u5b89\u88c5\u5305\u7248\u672c\u6216\u5e94\u7528\u6807\u8bc6\u4e0d\u5339\u914d");
        }
    }

    @Override
    public long toPosition(final long n) {
        final TimeConverter timeConverter = (TimeConverter)this.target;
        // Scales n by sampleRate / 1,000,000 and clamps it to the range 0 to sampleCount - 1. For
        // example, n 1,500,000 at rate 48,000 gives 72,000, unless sampleCount - 1 is smaller.
        return DownloadConstants.constrainValue(n * timeConverter.sampleRate / 1000000L, 0L, timeConverter.sampleCount - 1L);
    }

    public ActionDispatcher(final EventTime eventTime, final Object t, final int kind) {
        this.kind = kind;
        this.target = t;
    }

    public ActionDispatcher(final EventTime eventTime, final Object t, final long time) {
        // Fixes kind to 14, which onItem handles in its default branch.
        this.kind = 14;
        this.target = t;
    }

    public ActionDispatcher(final EventTime eventTime, final LoadRecord loadRecord, final LoadInfo loadInfo, final IOException error, final boolean cancelled) {
        // Fixes kind to 13 with loadInfo as target, so onItem later copies its kind into the
        // collector's lastLoadKind.
        this.kind = 13;
        this.target = loadInfo;
    }
}
