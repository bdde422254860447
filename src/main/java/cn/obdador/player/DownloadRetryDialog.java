/*
 * Runnable that shows one of two confirmation dialogs for re-fetching a download, chosen by mode.
 * Confirming hands the activity and video JSON to a DownloadOptionClickListener, and cancelling
 * only closes the dialog. As a Runnable it can be posted to the main thread, where dialogs are
 * shown.
 */
package cn.obdador.player;

import android.app.AlertDialog;

import org.json.JSONObject;

public final class DownloadRetryDialog implements Runnable {
    public final int mode;
    public final DownloadActivity activity;
    public final JSONObject videoInfo;
    public DownloadRetryDialog(DownloadActivity activity, JSONObject videoInfo, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.videoInfo = videoInfo;
    }

    @Override
    public void run() {
        // Mode 0 offers to re-parse the source and passes code 1 to the click listener; any other
        // mode offers the server relay and passes code 0, so the two codes are swapped relative to
        // this class's mode.
        switch (this.mode) {
            case 0:
                new AlertDialog.Builder(this.activity)
                        .setTitle("重新解析片源？")
                        .setMessage("重新获取播放地址并选择画质，原下载进度将被替换。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("重新解析", new DownloadOptionClickListener(this.activity, this.videoInfo, 1))
                        .show();
                break;
            default:
                new AlertDialog.Builder(this.activity)
                        .setTitle("改用服务器中转？")
                        .setMessage("重新解析并下载此视频，原下载进度将被替换。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("重新下载", new DownloadOptionClickListener(this.activity, this.videoInfo, 0))
                        .show();
                break;
        }
    }
}
