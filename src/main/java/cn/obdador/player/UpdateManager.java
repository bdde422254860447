/*
 * Process-wide coordinator for app updates, created once through the synchronized getInstance and
 * bound to the application context. checkForUpdates refuses while busy, returns stored info for
 * status 7, and otherwise takes a new request id, publishes status 2 and queues the work on one
 * worker thread. Each state change builds a new UpdateState and pushes it to every registered
 * activity holder.
 */
package cn.obdador.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import androidx.activity.DeferredTask;
import com.google.common.io.ByteStreams;
import support.UpdateResultListener;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.OkHttpClient.Builder;

public final class UpdateManager {
    public static UpdateManager instance;
    public final Context context;
    public final OkHttpClient httpClient;
    public final ClockSource clock;
    public final long versionCode;
    public final String versionName;
    public final int sdkVersion;
    public final String packageName;
    public final CallbackDispatcher installer;
    public final SharedPreferences prefs;
    public final Handler mainHandler;
    public final File partFile;
    public final File apkFile;
    public final ExecutorService worker;
    public final AtomicInteger requestCounter;
    public final HashSet observers;
    public volatile UpdateState state;
    public volatile Call listener;

    public UpdateManager(BaseActivity activity) {
        Builder builder = new Builder();
        // Connect and read timeouts are in seconds, while callTimeout bounds a whole call, body
        // included, at 15 minutes.
        builder.connectTimeout(15L, TimeUnit.SECONDS);
        builder.readTimeout(35L, TimeUnit.SECONDS);
        builder.callTimeout(15L, TimeUnit.MINUTES);
        // Redirects are not followed, so a 3xx response reaches the caller as it is.
        builder.followRedirects(false);
        builder.followSslRedirects(false);
        OkHttpClient client = new OkHttpClient(builder);
        ClockSource clockSource = new ClockSource(0);
        PackageInfo packageInfo;
        try {
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (Exception e) {
            // Without its own PackageInfo the manager cannot be built, and the failure propagates
            // out of getInstance.
            throw new IllegalStateException("Cannot inspect installed app", e);
        }
        int sdk = Build.VERSION.SDK_INT;
        String name = activity.getPackageName();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.worker = Executors.newSingleThreadExecutor();
        this.observers = new HashSet();
        this.requestCounter = new AtomicInteger();
        this.state = new UpdateState(1, null, 0L, "");
        // The application context is kept, so the long-lived singleton holds no reference to the
        // activity.
        this.context = activity.getApplicationContext();
        this.httpClient = client;
        this.clock = clockSource;
        this.versionCode = getVersionCode(packageInfo);
        this.versionName = packageInfo.versionName == null ? "" : packageInfo.versionName;
        this.sdkVersion = sdk;
        this.packageName = name;
        this.installer = new CallbackDispatcher(this, 1);
        this.prefs = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE);
        File root = new File(context.getFilesDir(), "updates");
        this.partFile = new File(root, "download.part");
        this.apkFile = new File(root, "verified/update.apk");
    }

    public static synchronized UpdateManager getInstance(BaseActivity activity) {
        if (instance == null) instance = new UpdateManager(activity);
        return instance;
    }

    public static long getVersionCode(PackageInfo packageInfo) {
        // From API 28 the long code includes versionCodeMajor in its high 32 bits; older releases
        // only have the int field.
        return Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
    }

    /** Returns the signing certificates of the given package, or null when they are unavailable. */
    @SuppressWarnings("deprecation")
    public static byte[][] getSigningCertificates(PackageInfo packageInfo) {
        Signature[] signatures;
        // Either source stays null unless the PackageInfo was requested with the matching signing
        // flag, in which case null is returned.
        if (Build.VERSION.SDK_INT >= 28) {
            signatures = packageInfo.signingInfo == null ? null : packageInfo.signingInfo.getApkContentsSigners();
        } else {
            signatures = packageInfo.signatures;
        }
        if (signatures == null) return null;
        byte[][] out = new byte[signatures.length][];
        for (int i = 0; i < out.length; i++) out[i] = signatures[i].toByteArray();
        return out;
    }

    public final void checkForUpdates(UpdateResultListener callback) {
        // A busy state answers the callback with an error and leaves state and prefs untouched;
        // callback may be null.
        if (state.isBusy()) {
            if (callback != null) callback.onResult(null, "正在处理更新，请稍后重试");
            return;
        }
        // Status 7 returns the stored info without starting a request.
        if (state.status == 7) {
            if (callback != null) callback.onResult(state.info, null);
            return;
        }
        // Each check gets a fresh id from the counter, and the queued task carries it.
        int requestId = requestCounter.incrementAndGet();
        prefs.edit().putLong("last_check", System.currentTimeMillis()).apply();
        notifyState(2, null, 0L, "正在检查更新…");
        worker.execute(new DeferredTask(this, requestId, callback, 1));
    }

    public final void postponeUpdate(UpdateInfo info) {
        if (info == null) return;
        // Stores the version to skip and a deadline 86,400,000 ms (24 hours) after now; at now =
        // 1,000 the deadline is 86,401,000.
        prefs.edit()
                .putLong("later_version", info.versionCode)
                .putLong("later_until", System.currentTimeMillis() + 86400000L)
                .apply();
    }

    /**
     * Checks the verified APK's size and digest, then hands it to the installer.
     */
    public final void verifyAndInstall(UpdateInfo info, int requestId)
            throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        // A missing file or any size difference fails before hashing: for sizeBytes 10,000,000, a
        // file of 9,999,999 bytes is rejected here.
        if (!apkFile.isFile() || apkFile.length() != info.sizeBytes) {
            throw new IOException("安装包已失效，请重新下载");
        }
        try (InputStream input = new FileInputStream(apkFile)) {
            // The bytes go to a discarding sink, so this pass only feeds the size and SHA-256
            // check; the progress callback ignores counts.
            PlayerAppUtils.copyAndVerify(input, ByteStreams.nullOutputStream(), info.sizeBytes,
                    info.sha256, new StaleSessionCheck(this, requestId, 0),
                    written -> { });
        }
        installer.verifyApk(apkFile, info);
    }

    public final void clearVerified() {
        // commit writes synchronously, so the manifest entry is gone before the file is deleted.
        prefs.edit().remove("verified_manifest").commit();
        if (apkFile.exists()) {
            apkFile.delete();
        }
    }

    public final void postStateChange(int requestId, int status, UpdateInfo info, long downloadedBytes, String message) {
        mainHandler.post(new SessionCheckTask(this, requestId, status, info, downloadedBytes, message));
    }

    public final void notifyState(int status, UpdateInfo info, long downloadedBytes, String message) {
        state = new UpdateState(status, info, downloadedBytes, message);
        // Iterating a copy lets an observer register or unregister during applyState without a
        // ConcurrentModificationException; delivery runs on the calling thread.
        ArrayList snapshot = new ArrayList(observers);
        for (Object holder : snapshot) ((UpdateActivityHolder) holder).activity.applyState(state);
    }

    public static String messageOrDefault(Exception e, String fallback) {
        String message = e.getMessage();
        // The message is shown only for an IOException whose message contains a CJK ideograph in
        // U+4E00 to U+9FFF. Any other exception, message or null message yields the fallback.
        return e instanceof IOException && message != null && message.matches(".*[\\u4e00-\\u9fff].*")
                ? message : fallback;
    }
}
