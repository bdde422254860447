/*
 * Shows a confirmation dialog before replacing a download. Action 0 offers to resolve the source
 * again and pick a quality, and any other action offers to download again through the server
 * relay. Both warn that current progress will be replaced, and cancelling does nothing. Only the
 * positive button passes the source JSON to DownloadChoiceListener, with choice 0 or 1 matching
 * the dialog.
 */
package app.download;

import android.app.AlertDialog;

import cn.obdador.player.DownloadActivity;

import org.json.JSONObject;

public final class ResolveDialogTask implements Runnable {
    public final int action;
    public final DownloadActivity activity;
    public final JSONObject sourceJson;

    public ResolveDialogTask(DownloadActivity activity, JSONObject sourceJson, int i) {
        this.action = i;
        this.activity = activity;
        this.sourceJson = sourceJson;
    }

    @Override
    public final void run() {
        int action = this.action;
        JSONObject source = this.sourceJson;
        DownloadActivity activity = this.activity;
        switch (action) {
            case 0:
                int i = DownloadActivity.INITIAL_GENERATION;
                new AlertDialog.Builder(activity).setTitle("重新解析片源？").setMessage("重新获取播放地址并选择画质，原下载进度将被替换。").setNegativeButton("取消", null).setPositiveButton("重新解析", new DownloadChoiceListener(activity, source, 0)).show();
                return;
            default:
                int i2 = DownloadActivity.INITIAL_GENERATION;
                new AlertDialog.Builder(activity).setTitle("改用服务器中转？").setMessage("重新解析并下载此视频，原下载进度将被替换。").setNegativeButton("取消", null).setPositiveButton("重新下载", new DownloadChoiceListener(activity, source, 1)).show();
                return;
        }
    }
}
