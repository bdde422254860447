/*
 * Shows playback cache usage in a dialog with clear, refresh and close buttons, and dismisses it
 * when the owning activity is destroyed. Each refresh or clear goes through refreshUsage: it
 * cancels the earlier request, issues a new request number, disables the action buttons and
 * submits a snapshot or clear job to the shared PlaybackCache. CacheStatusCallback gets the
 * request number so results can be matched to the newest request. The clearing flag blocks new
 * requests.
 */
package cn.obdador.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

final class PlaybackCacheDialog implements DefaultLifecycleObserver {
    public final BaseActivity activity;
    public final AlertDialog dialog;
    public final TextView usageText, statusText;
    public int requestCount;
    public CancellableAction cancelTask;
    public boolean clearing;

    public PlaybackCacheDialog(BaseActivity activity) {
        this.activity = activity;
        LinearLayout content = activity.createColumn();
        content.setPadding(activity.dp(24), activity.dp(8), activity.dp(24), activity.dp(8));
        usageText = PlayerAppUtils.createTextView(activity, "正在读取…", 24, activity.textColor);
        usageText.setTypeface(null, Typeface.BOLD);
        usageText.setTag("playback-cache-usage");
        content.addView(usageText);
        statusText = PlayerAppUtils.createTextView(activity, "", 13, activity.hintColor);
        statusText.setPadding(0, activity.dp(10), 0, activity.dp(12));
        statusText.setTag("playback-cache-status");
        content.addView(statusText);
        TextView note = PlayerAppUtils.createTextView(activity, "清理缓存不影响离线下载、收藏和历史", 14, activity.hintColor);
        note.setLineSpacing(activity.dp(3), 1);
        content.addView(note);
        // The buttons start with null listeners and get their own handlers after show(), because
        // AlertDialog buttons exist only then. These handlers replace the default click that would
        // dismiss the dialog.
        dialog = new AlertDialog.Builder(activity).setTitle("播放缓存").setView(content).setPositiveButton("清理临时缓存", null).setNeutralButton("刷新", null).setNegativeButton("关闭", null).create();
        dialog.setOnDismissListener(new CacheDialogDismissListener(this));
        // Registering as an observer lets onDestroy dismiss the dialog together with the activity.
        activity.getLifecycle().addObserver(this);
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new PlaybackCacheToggleListener(this, 0));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new PlaybackCacheToggleListener(this, 1));
        refreshUsage(false);
    }

    @Override
    public final void onDestroy(LifecycleOwner owner) {
        this.dialog.dismiss();
    }

    public final void refreshUsage(boolean shouldClear) {
        Context activity = this.activity;
        AlertDialog dialog = this.dialog;
        // While clearing is set, refresh and clear requests are ignored, not queued.
        if (this.clearing) {
            return;
        }

        // Cancel the previous request before starting a new one.
        CancellableAction cancellableAction = this.cancelTask;
        if (cancellableAction != null) {
            // Cancellation marks the earlier handle as cancelled and runs its onCancel hook if it
            // has one.
            cancellableAction.cancelled = true;
            Runnable hook = cancellableAction.onCancel;
            if (hook != null) {
                hook.run();
            }
        }

        // The new request number, for example 3 after two earlier requests, goes to the callback
        // so that an answer to request 2 can be recognized as outdated.
        int requestCount = this.requestCount + 1;
        this.requestCount = requestCount;
        // Both action buttons stay disabled while the request runs, so the user cannot start
        // overlapping clears.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
        this.statusText.setText(shouldClear ? "正在清理…" : "正在读取缓存使用情况…");
        CacheStatusCallback callback = new CacheStatusCallback(this, requestCount, shouldClear);
        CancellableAction taskHandle;
        // Mode 2 with the clear flag asks the cache to clear before reporting; mode 1 only reads
        // usage.
        if (shouldClear) {
            PlaybackCache manager = NetUtils.getInstance(activity.getApplicationContext());
            taskHandle = manager.openRequest(true, new CacheSnapshotter(manager, 2), callback);
        } else {
            PlaybackCache manager = NetUtils.getInstance(activity.getApplicationContext());
            taskHandle = manager.openRequest(false, new CacheSnapshotter(manager, 1), callback);
        }
        this.cancelTask = taskHandle;
    }
}
