/*
 * Shows the app's offline downloads and carries one pending download request from its JSON
 * description through a lookup, a quality choice and a storage-space check. The lifecycle
 * callbacks start and stop the work: onStart calls refreshLocal, which asks
 * DownloadHelper.requestReady for a helper, and loadPage then fetches the current page of tasks in
 * the background. resolveTask begins a new request and submits a DownloadLookup, and the callbacks
 * it creates later drive showQualityPicker, confirmMetered and the space checks. The counters
 * requestId and stopCount act as tokens that callbacks capture, and isCurrentRequest compares
 * against them. The fields holding the pending request survive recreation through
 * onSaveInstanceState and onCreate.
 */
package cn.obdador.player;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;
import tasks.DownloadLookup;

public final class DownloadActivity extends BaseActivity {
    public static final int STABLE = 0;
    /**
     * Request code matched in onRequestPermissionsResult; results for any other code are ignored.
     */
    private static final int REQ_NOTIFICATIONS = 0xf0;
    /**
     * Download snapshots of the listed tasks; refreshTaskViews walks this list and prefers live
     * copies from the manager when it has them.
     */
    public final ArrayList<Download> tasks = new ArrayList<>();
    /**
     * Row views keyed by the download request id; a task with no TextView here is skipped during
     * refreshTaskViews.
     */
    public final HashMap<String, TextView> taskViews = new HashMap<>();
    public final HashMap<String, ProgressBar> taskBars = new HashMap<>();

    /**
     * Posts onto the main looper so the runnables it runs can touch views; onStop removes the page
     * and refresh runnables, and onDestroy clears everything queued.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final app.tasks.DownloadRefresher pageRunnable = new app.tasks.DownloadRefresher(this, 0);
    public final DownloadAction refreshRunnable = new DownloadAction(this, 6);
    public LinearLayout headerLayout, statusLayout;
    public TextView statusText;
    public Button retryButton;
    public RecyclerView taskList;
    public DownloadListAdapter adapter;
    public DownloadHelper downloader;
    /**
     * Registered with the helper's DownloadManager elsewhere and removed in onStop, so no download
     * events reach a stopped screen.
     */
    public final DownloadListener downloadListener = new DownloadListener(this);
    /**
     * The item to download, read from the intent extra "download" or the saved "pending" key;
     * resolveTask rejects it unless "id" and "card_id" are non-empty.
     */
    public JSONObject pendingJson;
    public CancellableAction pageTask;
    public CancellableAction pageCancel;
    public CancellableAction findTask;
    public CancellableAction spaceTask;

    /**
     * Quality labels waiting to be shown; showQualityPicker sets this back to null, so a non-null
     * value with session2 means a picker still has to be shown.
     */
    public String[] qualities;
    public StreamSession session2;
    public boolean started, replacing;
    /**
     * loadingPage blocks overlapping page loads; refreshPending records that a load was asked for
     * while one was already running or queued.
     */
    public boolean visible, refreshPending, loadingPage, meterApproved;
    /**
     * spaceQueryRunning stops requestSpaceCheck from submitting a second space query while one is
     * in flight.
     */
    public boolean awaitingPermission, spaceQueryRunning;
    public DownloadRequest permissionRequest;
    // requestId and stopCount are bumped to discard results of superseded requests.
    public int pageNumber, requestId, stopCount, pageAttempts, totalCount;



    @Override
    public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        initRoot();
        rootLayout.addView(PlayerAppUtils.createTopBar(this, "离线下载", new DownloadAction(this, 2)));
        taskList = new RecyclerView(this);
        taskList.setTag("offline-list");
        taskList.setLayoutManager(new LinearLayoutManager(this));
        taskList.setItemAnimator(null);
        // Width -1 fills the parent and a height of 0 with weight 1 lets the list take all the
        // vertical space left under the top bar.
        rootLayout.addView(taskList, new LinearLayout.LayoutParams(-1, 0, 1));

        // Status text, hint, retry button and the statusLayout slot that showStatus fills all live
        // in this column.
        headerLayout = createColumn();
        headerLayout.setPadding(dp(16), dp(8), dp(16), dp(8));
        statusText = PlayerAppUtils.createTextView(this, "正在读取本机下载…", 14, textColor);
        statusText.setPadding(dp(3), dp(4), dp(3), dp(10));
        headerLayout.addView(statusText);
        TextView hint = PlayerAppUtils.createTextView(this, "卸载应用会删除本机下载", 12, hintColor);
        hint.setPadding(dp(3), 0, dp(3), dp(16));
        headerLayout.addView(hint);
        retryButton = createButton("重试读取", new DownloadAction(this, 4));
        retryButton.setTag("offline-library-retry");
        // The retry button starts hidden; refreshLocal and loadPage hide it again each time they
        // start work.
        retryButton.setVisibility(View.GONE);
        headerLayout.addView(retryButton, new LinearLayout.LayoutParams(-1, dp(48)));
        statusLayout = createColumn();
        headerLayout.addView(statusLayout);

        adapter = new DownloadListAdapter(this);
        taskList.setAdapter(adapter);
        // On a fresh launch the JSON comes from the intent; after recreation the "pending" value
        // written by onSaveInstanceState wins, and a missing key leaves raw null.
        String raw = saved == null ? getIntent().getStringExtra("download") : saved.getString("pending");
        replacing = saved != null && saved.getBoolean("replacing");
        meterApproved = saved != null && saved.getBoolean("meterApproved");
        awaitingPermission = saved != null && saved.getBoolean("awaitingPermission");
        pageNumber = saved == null ? 0 : saved.getInt("pageNumber");
        if (saved != null) permissionRequest = saved.getParcelable("permissionRequest");
        // Malformed JSON is dropped silently, which leaves pendingJson null, so showStatus offers
        // no retry buttons.
        if (raw != null) try {
            pendingJson = new JSONObject(raw);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public final void onStop() {
        visible = false;
        stopCount++;
        handler.removeCallbacks(pageRunnable);
        handler.removeCallbacks(refreshRunnable);
        if (pageTask != null) pageTask.cancel();
        if (pageCancel != null) pageCancel.cancel();
        if (spaceTask != null) {
            spaceTask.cancel();
            spaceTask = null;
        }
        // findTask is cancelled here only while a space query runs; a lookup started by
        // resolveTask otherwise keeps running across a stop.
        if (spaceQueryRunning && findTask != null) {
            findTask.cancel();
            findTask = null;
        }
        spaceQueryRunning = false;
        pageTask = null;
        pageCancel = null;
        loadingPage = false;
        // downloader is still null if the ready request never completed, so there may be no
        // listener to detach.
        if (downloader != null)
            downloader.downloadManager.removeListener(downloadListener);
        super.onStop();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // visible has to be true before refreshLocal runs, because refreshLocal returns early for
        // a hidden activity.
        visible = true;
        refreshLocal();
        // Shows again a quality picker that showQualityPicker skipped while the activity was not
        // visible.
        if (qualities != null && session2 != null) showQualityPicker(session2, requestId);
    }

    @Override
    public final void onSaveInstanceState(Bundle out) {
        // Each key written here is read back with the same name in onCreate.
        if (pendingJson != null) out.putString("pending", pendingJson.toString());
        out.putBoolean("replacing", replacing);
        out.putBoolean("meterApproved", meterApproved);
        out.putBoolean("awaitingPermission", awaitingPermission);
        out.putInt("pageNumber", pageNumber);
        if (permissionRequest != null) out.putParcelable("permissionRequest", permissionRequest);
        super.onSaveInstanceState(out);
    }

    @Override
    public final void onDestroy() {
        // Incrementing requestId makes isCurrentRequest false for every token handed out earlier,
        // so late callbacks see a stale request.
        requestId++;
        if (findTask != null) findTask.cancel();
        if (spaceTask != null) spaceTask.cancel();
        handler.removeCallbacksAndMessages(null);
        if (session2 != null) session2.close();
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // The grant results are not inspected; any answer to the notification request clears the
        // wait and continues with the space check if a request is stored.
        if (code != REQ_NOTIFICATIONS) return;
        awaitingPermission = false;
        if (permissionRequest != null) requestSpaceCheck();
    }

    public final void refreshLocal() {
        if (!visible || !isActive()) return;
        // The pre-increment gives this ready request a fresh token and makes the tokens of older
        // page loads stale; it also cancels page work started earlier.
        final int count = ++stopCount;
        if (pageTask != null) pageTask.cancel();
        if (pageCancel != null) pageCancel.cancel();
        loadingPage = false;
        statusText.setText("正在读取本机下载…");
        retryButton.setVisibility(View.GONE);
        pageTask = DownloadHelper.requestReady(this, new PlayerCallback2(count, 0, this));
    }

    /**
     * Coalesces calls: while a load is running, a second call only sets refreshPending and
     * returns. The token is the current stopCount without an increment, and downloader and
     * pageNumber are copied into locals so the background task uses the values from submit time.
     */
    public final void loadPage(boolean quiet) {
        if (!visible || downloader == null) return;
        if (loadingPage) {
            refreshPending = true;
            return;
        }
        loadingPage = true;
        refreshPending = false;
        retryButton.setVisibility(View.GONE);
        final int token = stopCount;
        DownloadHelper currentDownloader = downloader;
        int page = pageNumber;
        DownloadPageCallback callback = new DownloadPageCallback(this, token, quiet);
        pageCancel = TaskExecutor.submit("page", new PlayerCallback2(page, 2, currentDownloader), callback);
    }

    public final void refreshTaskViews() {
        if (downloader == null || !visible) return;
        // Only downloads that have a row view are taken from the manager; for each stored task the
        // live copy replaces the snapshot when one exists.
        HashMap<String, Download> latest = new HashMap<>();
        for (Download task : downloader.downloadManager.getCurrentDownloads()) {
            if (taskViews.containsKey(task.request.id)) latest.put(task.request.id, task);
        }
        for (Download oldTask : tasks) {
            Download task = latest.getOrDefault(oldTask.request.id, oldTask);
            TextView text = taskViews.get(task.request.id);
            ProgressBar progress = taskBars.get(task.request.id);
            if (text == null) continue;
            // Media3 reports an unknown percentage as a negative value (C.PERCENTAGE_UNSET), which
            // drops the "· N%" suffix. For example, 12.4 shows as "12%" with the bar at 12.
            float percent = task.getPercentDownloaded();
            String size = DownloadHelper.formatBytes(task.getBytesDownloaded());
            // The total is appended only for a positive content length, so a stream of unknown
            // length shows downloaded bytes alone.
            if (task.contentLength > 0) size += " / " + DownloadHelper.formatBytes(task.contentLength);
            String status;
            // Media3 Download states: 1 stopped, 2 downloading, 7 restarting, 3 completed, 4
            // failed, 5 removing. The default branch covers queued downloads and splits them by a
            // global pause or unmet requirements.
            switch (task.state) {
                // Stop reason 2 is the value OfflineDownloadService.onTimeout sets, and it shows
                // as paused by the system, tap to continue.
                case 1 -> status = task.stopReason == 3 ? "空间不足，已暂停" : task.stopReason == 2 ? "系统已暂停，点击继续" : "已暂停";
                case 2 -> status = "下载中";
                case 7 -> status = "正在重新下载";
                case 3 -> status = "已完成";
                case 4 -> status = "下载失败";
                case 5 -> status = "正在删除";
                default -> {
                    DownloadManager manager = downloader.downloadManager;
                    status = manager.getDownloadsPaused() ? "已暂停，点击继续" : manager.getNotMetRequirements() != 0 ? "等待网络" : "等待下载";
                }
            }
            text.setText(status + " · " + size + (percent >= 0 ? " · " + Math.round(percent) + "%" : ""));
            if (progress != null) {
                // The bar spins only for a download that is running with no known percentage; a
                // negative percent otherwise clamps to 0, and a completed task always shows 100.
                progress.setIndeterminate(percent < 0 && task.state == 2);
                progress.setProgress(task.state == 3 ? 100 : Math.max(0, Math.round(percent)));
            }
        }
    }

    /**
     * Starts a fresh request: cancels space and lookup work, closes the old session, clears
     * per-request flags and takes a new requestId token. It then validates the JSON, waits for a
     * helper if none is ready, or submits a DownloadLookup by id.
     */
    public final void resolveTask(final JSONObject vod, final boolean replace, boolean requestPermission) {
        if (spaceTask != null) {
            spaceTask.cancel();
            spaceTask = null;
        }
        if (findTask != null) {
            findTask.cancel();
            findTask = null;
        }
        spaceQueryRunning = false;
        if (session2 != null) {
            session2.close();
            session2 = null;
        }
        qualities = null;
        pendingJson = vod;
        replacing = replace;
        meterApproved = false;
        awaitingPermission = false;
        permissionRequest = null;
        final int count = ++requestId;
        // optString returns an empty string for a missing key, so absent and empty ids both end
        // here.
        if (vod.optString("id").isEmpty() || vod.optString("card_id").isEmpty()) {
            showStatus("下载信息已失效，请从影片详情重新选择。", false);
            return;
        }
        if (downloader == null) {
            // With no helper yet, started is cleared and a new ready request is made; the lookup
            // is not submitted on this path.
            started = false;
            refreshLocal();
            return;
        }
        if (findTask != null) findTask.cancel();
        showStatus("正在检查本机下载…", true);
        DownloadHelper currentDownloader = downloader;
        String id = vod.optString("id");
        PlaybackLoadCallback callback = new PlaybackLoadCallback(this, count, replace, vod, requestPermission);
        findTask = TaskExecutor.submit("find", new DownloadLookup(currentDownloader, id, 3), callback);
    }

    /**
     * Debounces refreshes: each call removes the queued runnable and posts it again, so a burst of
     * calls runs once, 150 ms after the last one.
     */
    public final void scheduleRefresh() {
        if (!visible) return;
        refreshPending = true;
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 150);
    }

    public final void reset() {
        // Abandons the pending request the same way resolveTask does, but leaves replacing and
        // meterApproved unchanged and clears the status cards.
        requestId++;
        if (spaceTask != null) {
            spaceTask.cancel();
            spaceTask = null;
        }
        if (findTask != null) {
            findTask.cancel();
            findTask = null;
        }
        spaceQueryRunning = false;
        if (session2 != null) session2.close();
        session2 = null;
        qualities = null;
        pendingJson = null;
        permissionRequest = null;
        awaitingPermission = false;
        statusLayout.removeAllViews();
    }

    public final boolean isCurrentRequest(int count) {
        // True only for the newest token while the activity is active; resolveTask, reset and
        // onDestroy each make older tokens fail.
        return isActive() && count == requestId;
    }

    public final void showStatus(String message, boolean loading) {
        // Replaces any earlier card. A loading card gets an indeterminate bar. Otherwise, when a
        // request is pending, it offers a retry and, for the "direct" transport, a relay option.
        statusLayout.removeAllViews();
        LinearLayout card = PlayerAppUtils.createCardLayout(this);
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        statusLayout.addView(card);
        card.addView(PlayerAppUtils.createTextView(this, message, 14, textColor));
        if (loading) {
            ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            bar.setIndeterminate(true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(5));
            params.topMargin = dp(12);
            card.addView(bar, params);
        } else if (pendingJson != null) {
            card.addView(createButton("重新解析", new DownloadAction(this, 7)), new LinearLayout.LayoutParams(-1, dp(48)));
            if ("direct".equals(pendingJson.optString("transport")))
                card.addView(createButton("改用服务器中转", new DownloadAction(this, 0)), new LinearLayout.LayoutParams(-1, dp(48)));
        }
        statusLayout.addView(PlayerAppUtils.createSpacer(this, 14));
    }

    public final void showQualityPicker(StreamSession result, int count) {
        // Returns early and keeps qualities while the activity is hidden, so onStart can show the
        // picker later. The labels are consumed before the dialog opens, so the same choice is
        // never shown twice.
        if (!visible || !isCurrentRequest(count) || qualities == null) return;
        String[] choices = qualities;
        qualities = null;
        showStatus("选择一档画质，下载完整视频及对应音轨。", true);
        new AlertDialog.Builder(this).setTitle("下载画质").setItems(choices, new QualityLockListener(this, count, result)).setNegativeButton("取消", new DownloadDialogListener(this, 1)).setOnCancelListener(new DownloadCancelListener(this, 1)).show();
    }

    public final void refreshSpace() {
        // Each call cancels the previous space task and submits a new one, unlike
        // requestSpaceCheck, which refuses while spaceQueryRunning is set.
        if (downloader == null || permissionRequest == null || !visible) return;
        if (spaceTask != null) spaceTask.cancel();
        final int token = requestId;
        DownloadHelper currentDownloader = downloader;
        ActionCallback callback = new ActionCallback(this, token, 1);
        spaceTask = TaskExecutor.submit("space", new CallbackDispatcher(currentDownloader, 5), callback);
    }

    public final void requestSpaceCheck() {
        DownloadRequest request = permissionRequest;
        if (request == null) return;
        DownloadHelper currentDownloader = downloader;
        if (currentDownloader == null || spaceQueryRunning || !visible) return;
        spaceQueryRunning = true;
        // The token is the requestId at submit time, so a space result that arrives after
        // resolveTask or reset fails isCurrentRequest.
        final int token = requestId;
        DownloadResultHandler callback = new DownloadResultHandler(this, token, request, 1);
        spaceTask = TaskExecutor.submit("space", new CallbackDispatcher(currentDownloader, 5), callback);
    }

    public final void addActionButton(LinearLayout row, String label, Runnable action, boolean flat) {
        TextView button;
        if (flat) {
            button = createAccentButton(label, action);
        } else {
            button = createButton(label, action);
        }
        button.setTextSize(13);
        // Width 0 with weight 1 makes every button added to a row share its width equally.
        row.addView(button, new LinearLayout.LayoutParams(0, dp(48), 1));
    }

    public final void confirmMetered(Runnable action) {
        // If ConnectivityManager is unavailable or the network is unmetered, the action runs at
        // once; otherwise it runs only from the dialog's positive button.
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        if (manager != null && manager.isActiveNetworkMetered())
            new AlertDialog.Builder(this).setTitle("使用当前网络下载？").setMessage("当前网络按流量计费，下载完整视频可能消耗较多流量。").setNegativeButton("取消", new DownloadDialogListener(this, 0)).setPositiveButton("继续下载", new DialogClickHandler(action, 1)).setOnCancelListener(new DownloadCancelListener(this, 0)).show();
        else action.run();
    }

}
