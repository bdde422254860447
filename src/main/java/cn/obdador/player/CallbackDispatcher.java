/*
 * A single adapter implements several callback interfaces. The int kind chosen at construction,
 * together with the cast of target, decides which callback an instance serves. Window insets, an
 * accessibility dismiss, a list-position chooser, update download completion and APK checks, the
 * splash exit fade, login API responses, media cache keys and a background IoTask all route
 * through here to the object passed as target. Each method casts target to the type it expects, so
 * a mismatched target fails with ClassCastException only when that callback fires. Only onResponse
 * and run switch on kind; the other methods ignore it.
 */
package cn.obdador.player;

import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import androidx.core.content.FileProvider;
import org.json.JSONObject;

/** 回调分发器 */
/* 按 kind 区分用途的通用回调适配器 */
public final class CallbackDispatcher implements androidx.core.view.accessibility.AccessibilityViewCommand, ApiCallback, IoTask, androidx.media3.datasource.cache.CacheKeyFactory, IntResultCallback, androidx.core.view.OnApplyWindowInsetsListener, androidx.core.splashscreen.SplashScreen.OnExitAnimationListener {
    /**
     * Selects the branch in onResponse and run: 3 picks the OAuth provider path there, and 5 picks
     * the free-space check.
     */
    public final int kind;
    public final Object target;

    public CallbackDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /** Kind 2: the root of a BaseActivity pads itself by the insets. */
    @Override
    public androidx.core.view.WindowInsetsCompat onApplyWindowInsets(View view, androidx.core.view.WindowInsetsCompat insets) {
        ((BaseActivity) target).applyInsets(view, insets);
        // The insets are returned unconsumed, so child views still receive them after applyInsets
        // runs.
        return insets;
    }

    /** Kind 10: the accessibility dismiss action closes the QuickOverlay. */
    @Override
    public boolean perform(View view, androidx.core.view.accessibility.AccessibilityViewCommand.CommandArguments arguments) {
        ((QuickOverlay) target).dismiss();
        // Returning true tells the accessibility framework that the dismiss action was handled.
        return true;
    }

    /**
     * Target is a list of Runnables, and the chosen position runs the matching one. A position
     * outside the list throws IndexOutOfBoundsException.
     */
    @Override
    public void onResult(int position) {
        ArrayList actions = (ArrayList) target;
        ((Runnable) actions.get(position)).run();
    }

    /**
     * A non-null status is a message shown in place of installing. A null status means the file is
     * ready to hand to the system installer.
     */
    public void onDownloaded(File file, String status) {
        UpdateActivity activity = (UpdateActivity) target;
        // Cleared before the activity check, so the flag is reset even when the screen is no
        // longer active.
        activity.installStarted = false;
        if (!activity.isActive()) {
            return;
        }
        activity.applyState(activity.updateManager.state);
        if (status != null) {
            activity.installHintText.setText(status);
            return;
        }
        // The system installer is launched only while the activity is resumed; otherwise the hint
        // asks the user to tap install.
        if (!activity.getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) {
            activity.installHintText.setText("安装包已准备好，请点击安装更新。");
            return;
        }
        try {
            // The authority is the package name plus ".updates". It must match a FileProvider
            // entry covering this file, or getUriForFile throws and the catch below shows the
            // fallback hint.
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".updates", file);
            Intent installer = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Setting the same URI as ClipData as well lets the read-permission flag apply through
            // the clip too. The label is only descriptive.
            installer.setClipData(ClipData.newRawUri("Nightjar update", uri));
            activity.startActivity(installer);
            activity.installHintText.setText("请在系统界面确认安装。如取消安装，可返回后再次点击“安装更新”。");
        } catch (Exception exception) {
            activity.installHintText.setText("无法打开系统安装器，请确认系统支持安装 APK 后重试。");
        }
    }

    /**
     * builder is stored before any early return, so reset() always removes it. The fade is
     * skipped when finished, finishing, destroyed, detached or animations are off.
     */
    public void onSplashScreenExit(androidx.core.splashscreen.SplashScreenViewProvider builder) {
        StartupController controller = (StartupController) target;
        MainActivity activity = (MainActivity) controller.activity;
        controller.pendingHolder = builder;
        View playerView = builder.getView();
        if (controller.finished || activity.isFinishing() || activity.isDestroyed()
                || !playerView.isAttachedToWindow()
                || !PlayerAppUtils.areAnimationsEnabled(activity)) {
            controller.reset();
            return;
        }

        // Below API 31 the compat splash view gets a theme-matched exit background. It is resolved
        // through a ContextThemeWrapper so the drawable picks up the dark or light starting theme.
        if (Build.VERSION.SDK_INT < 31) {
            int theme = PlayerAppUtils.isDarkMode(activity)
                    ? R.style.AppTheme_Starting_Dark : R.style.AppTheme_Starting_Light;
            Context themed = new ContextThemeWrapper(activity, theme);
            playerView.setBackground(themed.getDrawable(R.drawable.splash_exit_background));
        }
        // While fading, the splash view is hidden from accessibility and stops taking clicks and
        // focus, so it does not get in the way of the content beneath it.
        playerView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        playerView.setClickable(false);
        playerView.setFocusable(false);
        // The animator runs from 1 to 0 over 160 ms with deceleration. It is kept in
        // controller.clock so reset() can find and cancel it; FadeAnimationListener receives each
        // frame and SplashFadeEndListener the end.
        controller.clock = ValueAnimator.ofFloat(1f, 0f);
        ((ValueAnimator) controller.clock).setDuration(160L);
        ((ValueAnimator) controller.clock).setInterpolator(new DecelerateInterpolator());
        ((ValueAnimator) controller.clock).addUpdateListener(new FadeAnimationListener(controller, playerView, 1));
        ((ValueAnimator) controller.clock).addListener(new SplashFadeEndListener(controller));
        ((ValueAnimator) controller.clock).start();
    }

    /**
     * Throws IOException with a user-facing message at the first failed check, and
     * NameNotFoundException if the running app's own package info cannot be read. A normal return
     * means every check passed.
     */
    public void verifyApk(File file, UpdateInfo info)
            throws PackageManager.NameNotFoundException, IOException {
        UpdateManager checker = (UpdateManager) target;
        Context context = checker.context;
        PackageManager packageManager = context.getPackageManager();
        // API 28 added GET_SIGNING_CERTIFICATES; earlier releases only offer GET_SIGNATURES.
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installedInfo = packageManager.getPackageInfo(context.getPackageName(), flags);
        // The archive must parse, and it must name this app's package and the package name and
        // version code announced in info.
        if (archiveInfo == null
                || !context.getPackageName().equals(archiveInfo.packageName)
                || !info.packageName.equals(archiveInfo.packageName)
                || UpdateManager.getVersionCode(archiveInfo) != info.versionCode) {
            throw new IOException("安装包版本或应用标识不匹配");
        }
        long archiveVersion = UpdateManager.getVersionCode(archiveInfo);
        long installedVersion = UpdateManager.getVersionCode(installedInfo);
        // The archive must be strictly newer than the installed app: installed 41 with archive 42
        // passes, while 42 over 42 fails. An installed version of 0 or below is also rejected, and
        // versionName must equal info's.
        if (archiveVersion <= installedVersion || installedVersion <= 0
                || !info.versionName.equals(archiveInfo.versionName)) {
            throw new IOException("安装包版本或应用标识不匹配");
        }
        // A missing applicationInfo counts as unsupported, the same as a minSdkVersion above
        // checker.sdkVersion.
        if (archiveInfo.applicationInfo == null
                || archiveInfo.applicationInfo.minSdkVersion > checker.sdkVersion) {
            throw new IOException("此安装包不支持当前 Android 版本");
        }
        byte[][] installedSignatures = UpdateManager.getSigningCertificates(installedInfo);
        byte[][] archiveSignatures = UpdateManager.getSigningCertificates(archiveInfo);
        // Stays false unless the whole block completes. Null arrays, empty or unequal lengths, and
        // any null certificate all end in the signature exception.
        boolean signatureMatch = false;
        // 两边的签名指纹集合排序后逐一比较
        compare:
        {
            if (installedSignatures != null && archiveSignatures != null
                    && installedSignatures.length != 0
                    && installedSignatures.length == archiveSignatures.length) {
                int length = installedSignatures.length;
                String[] installedFingerprints = new String[length];
                String[] archiveFingerprints = new String[archiveSignatures.length];
                for (int index = 0; index < length; index++) {
                    byte[] signature = installedSignatures[index];
                    if (signature == null || archiveSignatures[index] == null) {
                        break compare;
                    }
                    installedFingerprints[index] = PlayerAppUtils.certificateFingerprint(signature);
                    archiveFingerprints[index] = PlayerAppUtils.certificateFingerprint(archiveSignatures[index]);
                }
                // Sorting makes the result independent of order: installed {A, B} and archive {B,
                // A} both sort to {A, B} and match, while any differing fingerprint fails.
                Arrays.sort(installedFingerprints);
                Arrays.sort(archiveFingerprints);
                signatureMatch = Arrays.equals(installedFingerprints, archiveFingerprints);
            }
        }
        if (!signatureMatch) {
            throw new IOException("安装包签名与当前应用不一致，已停止安装");
        }
    }

    @Override
    public void onResponse(JSONObject payload, String error,
                           int savedFileProgress) {
        // Kind 3 handles the OAuth provider lookup for a LoginActivity. Every other kind delivers
        // a login request result to a LoginViewModel.
        switch (kind) {
            case 3:
                LoginActivity activity = (LoginActivity) target;
                if (activity.isActive()) {
                    // Set on both success and error. An error shows both buttons, while success
                    // shows only providers whose flag is true, so a missing oauth_providers object
                    // hides both.
                    activity.oauthEnabled = true;
                    if (error == null) {
                        JSONObject providers = payload.optJSONObject("oauth_providers");
                        activity.showGoogle = providers != null
                                && providers.optBoolean("google");
                        activity.showGithub = providers != null
                                && providers.optBoolean("github");
                    } else {
                        activity.showGoogle = true;
                        activity.showGithub = true;
                    }
                    activity.updateOAuthButtons();
                }
                break;
            default:
                LoginActivity.LoginViewModel viewModel =
                        (LoginActivity.LoginViewModel) target;
                // All fields are written before the listener runs, so it reads a finished result
                // with busy false and resultReady true. With no listener, the result waits in the
                // view model.
                viewModel.requestTime = System.currentTimeMillis();
                viewModel.busy = false;
                viewModel.resultReady = true;
                viewModel.result = payload;
                viewModel.error = error;
                Runnable callback = viewModel.listener;
                if (callback != null) {
                    callback.run();
                }
                break;
        }
    }

    @Override
    public String buildCacheKey(androidx.media3.datasource.DataSpec request) {
        // Prefixing the download request id keeps entries of different downloads apart even when
        // they share a URI. Id 42 with custom key seg1 gives "42|seg1"; without a custom key, the
        // full URI string follows the bar.
        androidx.media3.exoplayer.offline.DownloadRequest client = (androidx.media3.exoplayer.offline.DownloadRequest) target;
        StringBuilder key = new StringBuilder();
        key.append(client.id).append("|");
        String cachedKey = request.key;
        key.append(cachedKey == null ? request.uri.toString() : cachedKey);
        return key.toString();
    }

    @Override
    public Object run() throws IOException {
        switch (kind) {
            case 5:
                Context context = ((DownloadHelper) target).appContext;
                File dir = context.getFilesDir();
                // 104857600 bytes is 100 MiB (100 × 1024 × 1024). The Boolean result is true only
                // when the app's files directory has more usable space than that.
                return dir.getUsableSpace() > 104857600L;
            default:
                Context appContext = (Context) target;
                // Returns null on both paths. The factory is created only if DownloadHelper.instance
                // was null at the check.
                synchronized (DownloadHelper.class) {
                    if (DownloadHelper.instance != null) {
                        return null;
                    }
                }
                DownloadHelper.createFactory(appContext);
                return null;
        }
    }
}
