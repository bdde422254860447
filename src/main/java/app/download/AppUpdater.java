/*
 * Tracks the app's update state and shares it with open update screens. checkForUpdate records the
 * check time, publishes a checking state and runs a BackgroundTask on a single-thread executor.
 * postState moves results from that thread onto the main looper, and publishState replaces the
 * volatile state and has each registered holder re-render. A downloaded package lives under the
 * app's files directory. installVerified checks its length and hash against the manifest before
 * passing it to the install dispatcher. One shared instance is reached through getInstance.
 */
package app.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import analytics.MultiplexedHandler;
import app.analytics.UpdateCheckListener;
import app.async.BackgroundTask;
import app.audio.AudioUtils;
import app.core.ActionDispatcher;
import app.install.InstallTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import u3.u_2;
import u3.v_2;

/**
 * Checks for app updates, keeps the downloaded package and hands a verified one to the installer.
 */
public final class AppUpdater {
    private static final String PREF_LAST_CHECK = "last_check", PREF_VERIFIED_MANIFEST = "verified_manifest";
    private static final String PREF_LATER_VERSION = "later_version", PREF_LATER_UNTIL = "later_until";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long SNOOZE_MS = 24 * 60 * 60 * 1000;

    public static AppUpdater instance;

    public final Context appContext;
    public final v_2 httpClient;
    public final CurrentTimeSupplier clock;
    public final SharedPreferences prefs;
    public final long installedVersionCode;
    public final String installedVersionName, packageName;
    public final int sdkInt;
    public final File partFile, apkFile;
    /**
     * One worker thread, so background tasks from this updater run one after another.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final HashSet listeners = new HashSet();
    /**
     * ActionDispatcher is built with this updater and the code 22, and installVerified calls its
     * install method.
     */
    public final ActionDispatcher verifier = new ActionDispatcher(this, 22);
    /**
     * Each new check increments this counter, and the result is passed to the background task and
     * to posted state updates as their generation.
     */
    public final AtomicInteger requestSequence = new AtomicInteger();
    public volatile InstallTask installTask;
    /**
     * State begins at status 1 with no manifest, zero bytes and an empty message. It is always
     * swapped for a new object and never changed in place, so a reader sees one consistent
     * snapshot.
     */
    public volatile PermissionState state = new PermissionState(1, null, 0L, "");

    /**
     * Also builds the HTTP client and the clock for this updater. Everything is read once from the
     * application context, so the instance does not keep the passed context.
     */
    public AppUpdater(ThemedContext context) {
        appContext = context.getApplicationContext();
        u_2 builder = new u_2();
        builder.b(15L);
        builder.c(35L);
        builder.a(15L, TimeUnit.MINUTES);
        builder.h = false;
        builder.i = false;
        httpClient = new v_2(builder);
        clock = new CurrentTimeSupplier();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            installedVersionCode = getVersionCode(packageInfo);
            installedVersionName = packageInfo.versionName == null ? "" : packageInfo.versionName;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot inspect installed app", e);
        }
        sdkInt = Build.VERSION.SDK_INT;
        packageName = context.getPackageName();
        prefs = appContext.getSharedPreferences("app_updates", Context.MODE_PRIVATE);
        // The partial download and the verified package are two separate paths, and the verified
        // one sits in its own subdirectory.
        File directory = new File(appContext.getFilesDir(), "updates");
        partFile = new File(directory, "download.part");
        apkFile = new File(directory, "verified/update.apk");
    }

    /**
     * Synchronized, so two threads calling at once still get one instance. Only the first call's
     * context is used.
     */
    public static synchronized AppUpdater getInstance(ThemedContext context) {
        if (instance == null) instance = new AppUpdater(context);
        return instance;
    }

    /**
     * commit writes the removal synchronously, so the stored manifest is gone before the package
     * file is deleted.
     */
    public void clearVerifiedUpdate() {
        prefs.edit().remove(PREF_VERIFIED_MANIFEST).commit();
        if (apkFile.exists()) apkFile.delete();
    }

    /**
     * Busy states reply at once with a message asking the caller to retry later. The listener may
     * be null, and then nothing is reported.
     */
    public void checkForUpdate(UpdateCheckListener listener) {
        if (state.isBusy())
        { if (listener != null) listener.onResult(null, "正在处理更新，请稍后重试"); return; }
        // status 7 already holds a result, which is reported instead of checking again
        if (state.status == 7)
        { if (listener != null) listener.onResult(state.manifest, null); return; }
        // The generation is taken before the last-check time is stored and the checking state is
        // published.
        int generation = requestSequence.incrementAndGet();
        prefs.edit().putLong(PREF_LAST_CHECK, System.currentTimeMillis()).apply();
        publishState(2, null, 0L, "正在检查更新…");
        executor.execute(new BackgroundTask(this, generation, listener, 2));
    }

    /**
     * Stores the version code together with a deadline one day from now. For example, a call at
     * time T saves T + 86,400,000. A null info changes nothing.
     */
    public void remindLater(UpdateInfo info) {
        if (info != null) prefs.edit().putLong(PREF_LATER_VERSION, info.versionCode).putLong(PREF_LATER_UNTIL, System.currentTimeMillis() + SNOOZE_MS).apply();
    }

    public void publishState(int updateState, UpdateInfo manifest, long downloadedBytes, String message) {
        state = new PermissionState(updateState, manifest, downloadedBytes, message);
        // Observers are copied to a list first, so a holder that registers or unregisters while
        // rendering does not break the loop. Each stored element must be an UpdateActivityHolder,
        // or the cast fails.
        List<UpdateActivityHolder> observers = new ArrayList(listeners);
        for (UpdateActivityHolder observer : observers) observer.activity.renderState(state);
    }

    /**
     * Safe to call from the executor thread: the state change is wrapped in a GuardedRetryTask
     * tagged with the calling generation and run later on the main thread.
     */
    public void postState(int generation, int updateState, UpdateInfo manifest, long downloadedBytes, String message) {
        mainHandler.post(new GuardedRetryTask(this, generation, updateState, manifest, downloadedBytes, message));
    }

    /** Re-hashes the stored package against the manifest before handing it to the installer. */
    public void installVerified(UpdateInfo manifest, int generation) throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        // A missing file or a length different from manifest.sizeBytes fails before any hashing.
        // The message tells the user that the package is no longer valid and must be downloaded
        // again.
        if (!apkFile.isFile() || apkFile.length() != manifest.sizeBytes)
            throw new IOException("安装包已失效，请重新下载");
        try (InputStream input = new FileInputStream(apkFile)) {
            // Output goes to a NullOutputStream, so the call serves only to read the whole file
            // against the expected size and SHA-256. If it throws, the install below is never
            // reached.
            AudioUtils.copyVerified(input, new NullOutputStream(0), manifest.sizeBytes, manifest.sha256
                    , new VerifyCallback(this, generation, 0), new MultiplexedHandler(16));
        }
        // Runs only after the try block has closed the input stream.
        verifier.install(apkFile, manifest);
    }

    /**
     * From Android P onward, signers come from SigningInfo, and older versions use the signatures
     * array. The result is null when neither exists, and otherwise holds one byte array per
     * signer, in the same order.
     */
    public static byte[][] getSignatureBytes(PackageInfo packageInfo) {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SigningInfo signingInfo = packageInfo.signingInfo;
            if (signingInfo == null) signatures = null;
            else signatures = signingInfo.getApkContentsSigners();
        } else signatures = packageInfo.signatures;
        if (signatures == null) return null;
        byte[][] signatureBytes = new byte[signatures.length][];
        for (int i = 0; i < signatures.length; i++) signatureBytes[i] = signatures[i].toByteArray();
        return signatureBytes;
    }

    public static long getVersionCode(PackageInfo packageInfo) {
        // On P and later the full long version code is used. Earlier versions widen the int
        // versionCode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
    }

    /**
     * Only IOException messages containing at least one CJK ideograph (U+4E00–U+9FFF) pass
     * through. For example, IOException("安装包已失效，请重新下载") keeps its text, while
     * IOException("timeout") or any non-IO exception returns the fallback.
     */
    public static String userMessageOr(Exception error, String fallback) {
        String message = error.getMessage();
        return error instanceof IOException && message != null && message.matches(".*[\\u4e00-\\u9fff].*") ? message : fallback;
    }
}
