/*
 * Builds the update screen and mirrors an UpdateManager's state into it. stateObserver is
 * registered only between onStart and onStop, and onStart pushes the current state straight into
 * applyState. applyState derives the title, texts, progress bar and button labels from the status
 * number. onCreate either re-checks an already downloaded package or starts a normal update check.
 * startInstall hands a status-7 package to the manager's worker, and resumePendingInstall
 * continues that step after the install-permission detour.
 */
package cn.obdador.player;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

public final class UpdateActivity extends BaseActivity {
    public static final int NO_FLAGS = 0;
    private static final String VN_TITLE = "update-version";
    private static final String VN_STATUS = "update-status";
    private static final String VN_NOTES = "update-notes";
    private static final String VN_PROGRESS = "update-progress";
    private static final String VN_BYTES = "update-bytes";
    private static final String VN_ACTION = "update-action";
    private static final String VN_SECONDARY = "update-secondary";
    private static final String VN_INSTALL_HINT = "update-install-hint";
    public UpdateManager updateManager;
    public TextView titleText;
    public TextView statusText;
    public TextView notesText;
    public ProgressBar progressBar;
    public TextView bytesText;
    public Button actionButton;
    public Button cancelButton;
    public TextView installHintText;
    /**
     * Added to updateManager.observers in onStart and removed in onStop.
     */
    public final UpdateActivityHolder stateObserver = new UpdateActivityHolder(this);
    /** Set once installation has been started; keeps the action button disabled until the state reaches 9. */
    public boolean installStarted;

    /** Continues an install that waited for the install permission, if the user returns within 30 minutes. */
    public static void resumePendingInstall(UpdateActivity a) {
        // Acts only while the activity is active, at least RESUMED, and not already installing.
        if (a.isActive() && a.getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED) && !a.installStarted) {
            long c = a.updateManager.prefs.getLong("permission_version", 0L);
            long t = a.updateManager.prefs.getLong("permission_time", 0L);
            // A saved version of 0, which is also the default when the key is missing, means no
            // install was waiting.
            if (c == 0L) {
                return;
            }
            UpdateState s = a.updateManager.state;
            // While the manager is busy, the saved record is left in place, so a later call can
            // still use it.
            if (s.isBusy()) {
                return;
            }
            // The record is cleared before the checks below, so it is used at most once, even when
            // the status, version or age test fails.
            a.updateManager.prefs.edit().remove("permission_version").remove("permission_time").apply();
            long age = System.currentTimeMillis() - t;
            // Resumes only at status 7, the status startInstall requires, and only when the saved
            // versionCode matches. The age must also be non-negative, so a saved time later than
            // now is rejected.
            if (s.status == 7 && s.info != null && s.info.versionCode == c && age >= 0L && age <= 1800000L) {
                // If permission is still off, only the hint changes; the user has to press the
                // button again to get the settings dialog from startInstall.
                if (Build.VERSION.SDK_INT >= 26 && !a.getPackageManager().canRequestPackageInstalls()) {
                    a.installHintText.setText("尚未允许安装应用。可再次点击“安装更新”前往设置。");
                    return;
                }
                a.startInstall();
            }
        }
    }

    @Override
    public final void onCreate(Bundle s) {
        super.onCreate(s);
        updateManager = UpdateManager.getInstance(this);
        initRoot();
        // The top bar's action is UpdateTask mode 0; the action and cancel buttons below use modes
        // 1 and 2.
        rootLayout.addView(PlayerAppUtils.createTopBar(this, "版本更新", new UpdateTask(this, 0)));
        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        LinearLayout body = createColumn();
        body.setPadding(dp(20.0F), dp(18.0F), dp(20.0F), dp(24.0F));
        sv.addView(body);
        // Height 0 with weight 1 lets the scroll view take all the height left under the top bar;
        // -1 is MATCH_PARENT.
        rootLayout.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1.0F));
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.mipmap.ic_launcher);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(64.0F), dp(64.0F));
        ip.bottomMargin = dp(12.0F);
        body.addView(icon, ip);
        body.addView(PlayerAppUtils.createTextView(this, "Velora", 23, textColor));
        TextView cur = PlayerAppUtils.createTextView(this, "当前版本 " + updateManager.versionName, 13, hintColor);
        cur.setPadding(0, dp(8.0F), 0, dp(24.0F));
        body.addView(cur);
        LinearLayout card = PlayerAppUtils.createCardLayout(this);
        card.setPadding(dp(18.0F), dp(18.0F), dp(18.0F), dp(18.0F));
        body.addView(card, new LinearLayout.LayoutParams(-1, -2));
        titleText = PlayerAppUtils.createTextView(this, "检查更新", 18, textColor);
        titleText.setTag(VN_TITLE);
        card.addView(titleText);
        statusText = PlayerAppUtils.createTextView(this, "", 14, hintColor);
        statusText.setTag(VN_STATUS);
        statusText.setPadding(0, dp(10.0F), 0, dp(12.0F));
        // A polite live region lets accessibility services announce status changes without
        // interrupting current speech.
        statusText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        card.addView(statusText);
        notesText = PlayerAppUtils.createTextView(this, "", 14, textColor);
        notesText.setTag(VN_NOTES);
        notesText.setLineSpacing(dp(5.0F), 1.0F);
        notesText.setPadding(0, 0, 0, dp(14.0F));
        card.addView(notesText);
        // The maximum is 100 because applyState sets a whole percentage during downloads.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setTag(VN_PROGRESS);
        progressBar.setMax(100);
        progressBar.setProgressTintList(ColorStateList.valueOf(accentColor));
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(accentColor));
        card.addView(progressBar, new LinearLayout.LayoutParams(-1, dp(7.0F)));
        bytesText = PlayerAppUtils.createTextView(this, "", 12, hintColor);
        bytesText.setTag(VN_BYTES);
        bytesText.setPadding(0, dp(10.0F), 0, dp(14.0F));
        card.addView(bytesText);
        actionButton = createAccentButton("检查更新", new UpdateTask(this, 1));
        actionButton.setTag(VN_ACTION);
        card.addView(actionButton, new LinearLayout.LayoutParams(-1, -2));
        cancelButton = createButton("取消下载", new UpdateTask(this, 2));
        cancelButton.setTag(VN_SECONDARY);
        card.addView(cancelButton, new LinearLayout.LayoutParams(-1, -2));
        installHintText = PlayerAppUtils.createTextView(this, "", 13, hintColor);
        installHintText.setTag(VN_INSTALL_HINT);
        installHintText.setPadding(0, dp(14.0F), 0, dp(6.0F));
        installHintText.setLineSpacing(dp(3.0F), 1.0F);
        body.addView(installHintText);
        TextView note = PlayerAppUtils.createTextView(this, "更新保留账号、收藏与观看记录。安装前会验证文件和应用签名。", 12, hintColor);
        note.setPadding(0, dp(16.0F), 0, 0);
        note.setLineSpacing(dp(3.0F), 1.0F);
        body.addView(note);
        UpdateManager um = updateManager;
        // Start-up work is skipped while the manager is busy or already at status 7; onStart
        // displays that state anyway.
        if (!um.state.isBusy()) {
            if (um.state.status != 7) {
                String vm = um.prefs.getString("verified_manifest", "");
                // When a saved manifest and an APK file are both present, the existing package is
                // checked again instead of starting a fresh update check.
                if (!vm.isEmpty() && um.apkFile.isFile()) {
                    try {
                        UpdateInfo u = UpdateInfo.parse(vm);
                        // The saved package is reused only for this package name, a strictly newer
                        // versionCode, a current versionCode above 0, and a device SDK at least
                        // minSdk. For example, an installed 12 with a saved 13 passes, while a
                        // saved 12 does not.
                        if (u.packageName.equals(um.packageName) && u.versionCode > um.versionCode && um.versionCode > 0L && um.sdkVersion >= u.minSdk) {
                            // A fresh token from requestCounter goes to DownloadRunnable. State 6
                            // is published first, so the screen shows as busy before the worker
                            // runs.
                            int token = um.requestCounter.incrementAndGet();
                            um.notifyState(6, u, u.sizeBytes, "正在核对已下载的安装包…");
                            um.worker.execute(new DownloadRunnable(um, u, token));
                            // Returning here skips checkForUpdates for this launch.
                            return;
                        }
                    } catch (Exception ignored) {
                    }
                    // Reached when the saved package cannot be reused. Afterwards, as when nothing
                    // was saved, a normal update check starts.
                    um.worker.execute(new TaskRunnable(um, 1));
                }
                um.checkForUpdates(null);
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // UpdateTask mode 3, which applyState also posts at status 7, is queued on rootLayout only
        // when the stored darkMode still matches the system setting.
        if (darkMode != PlayerAppUtils.isDarkMode(this)) {
            return;
        }
        rootLayout.post(new UpdateTask(this, 3));
    }

    @Override
    public final void onStart() {
        super.onStart();
        updateManager.observers.add(stateObserver);
        // The current state is applied right away because the observer was removed while the
        // activity was stopped and missed any changes.
        stateObserver.activity.applyState(updateManager.state);
    }

    @Override
    public final void onStop() {
        // Removing the observer here stops state updates from reaching the screen once it is no
        // longer started.
        updateManager.observers.remove(stateObserver);
        super.onStop();
    }

    public final void startInstall() {
        // Repeat calls are ignored once installStarted is set, as are calls made while inactive or
        // outside status 7.
        if (!installStarted && isActive()) {
            if (updateManager.state.status == 7) {
                // On API 26 and later the app needs the user's permission to install packages.
                // Without it, a hint and a dialog appear, and installStarted stays false so the
                // button can be pressed again.
                if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
                    installHintText.setText("请在系统设置中允许 Velora 安装应用，然后返回。仍需在系统安装界面确认。 ");
                    new AlertDialog.Builder(this).setTitle("允许安装应用").setMessage("Android 需要你允许 Velora 安装更新。开启后返回这里继续安装。").setPositiveButton("前往设置", new DialogClickHandler(this, 2)).setNegativeButton("取消", null).show();
                    return;
                }
                // installStarted is set and applied before the worker starts, so the action button
                // is disabled at once.
                installStarted = true;
                applyState(updateManager.state);
                UpdateManager um = updateManager;
                CallbackDispatcher callback = new CallbackDispatcher(this, 13);
                if (um.state.status != 7) {
                    // This path reports its failure through the same callback the worker uses.
                    callback.onDownloaded(null, "请先完成下载安装包");
                    return;
                }
                UpdateInfo u = um.state.info;
                // A new token and state 6 are published before TaskRunnable2 checks the package on
                // the worker; results return through the CallbackDispatcher.
                int token = um.requestCounter.incrementAndGet();
                um.notifyState(6, u, u.sizeBytes, "正在核对安装包…");
                um.worker.execute(new TaskRunnable2(um, u, token, callback));
            }
        }
    }

    public final void applyState(UpdateState s) {
        // Returns at once when isActive() is false, leaving the views untouched.
        if (!isActive()) {
            return;
        }
        UpdateInfo u = s.info;
        long bytes = s.bytes;
        int st = s.status;
        if (st == 9) {
            // Status 9 is the only status that clears installStarted, which lets the action button
            // become enabled again once the state is not busy.
            installStarted = false;
        }
        // With a manifest, the title shows its version name. Without one, status 3 shows the
        // up-to-date text and any other status shows the default title.
        titleText.setText(u == null ? st == 3 ? "已是最新版本" : "检查更新" : "Velora " + u.versionName);
        statusText.setText(s.message);
        // Status 8 uses a fixed colour instead of hintColor.
        statusText.setTextColor(st == 8 ? -2599839 : hintColor);
        // Release notes are separated by blank lines, and the view is hidden (8 is GONE) when
        // there are none.
        String note = u == null ? "" : TextUtils.join("\n\n", u.notes);
        notesText.setText(note);
        notesText.setVisibility(note.isEmpty() ? 8 : 0);
        boolean download = st == 5;
        boolean busy = s.isBusy();
        progressBar.setVisibility(busy ? 0 : 8);
        // The bar appears only while busy and shows a definite value only while downloading
        // (status 5).
        progressBar.setIndeterminate(busy && !download);
        if (download && u != null) {
            // The percentage is bytes over sizeBytes, capped at 100. For example, 5,242,880 of
            // 20,971,520 bytes gives 25.
            progressBar.setProgress((int) Math.min(100L, (bytes * 100L) / u.sizeBytes));
        }
        // Sizes are shown in MiB with one decimal; Locale.CHINA keeps "." as the separator. While
        // downloading, 3,355,443 of 20,971,520 bytes reads "3.2 MB / 20.0 MB". Otherwise, only the
        // total follows the package label.
        bytesText.setText(u == null ? "" : (download ? String.format(Locale.CHINA, "%.1f MB", bytes / 1048576.0d).concat(" / ") : "安装包 ") + String.format(Locale.CHINA, "%.1f MB", u.sizeBytes / 1048576.0d));
        bytesText.setVisibility(u == null ? 8 : 0);
        // The button is disabled while busy and after startInstall has begun.
        actionButton.setEnabled(!busy && !installStarted);
        cancelButton.setVisibility(busy ? 0 : 8);
        // The cancel button shows only while busy, and its label mentions the download only at
        // status 5.
        cancelButton.setText(download ? "取消下载" : "取消");
        // The label depends on the category st - 1; only category 6 gets the install
        // label.
        int category = st - 1;
        // By status: 2, 5 and 6 show progress labels and 7 shows the install label. Statuses 4, 8
        // and 9 offer a download when a manifest is known and a recheck otherwise, and every other
        // status offers a recheck.
        if (category == 1) {
            actionButton.setText("检查中…");
        } else if (category == 3) {
            actionButton.setText(u != null ? "下载更新" : "重新检查");
        } else if (category == 4) {
            actionButton.setText("下载中…");
        } else if (category == 5) {
            actionButton.setText("校验中…");
        } else if (category != 6) {
            if (category == 7) {
                actionButton.setText(u != null ? "下载更新" : "重新检查");
            } else if (category != 8) {
                actionButton.setText("重新检查");
            } else {
                actionButton.setText(u != null ? "下载更新" : "重新检查");
            }
        } else {
            actionButton.setText("安装更新");
        }
        if (st == 7) {
            // At status 7, every applied state queues UpdateTask mode 3, as onResume does.
            rootLayout.post(new UpdateTask(this, 3));
        }
    }
}
