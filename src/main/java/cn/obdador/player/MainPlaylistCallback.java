/*
 * Handles an API response for MainActivity and shows the playlist dialog that matches the
 * importer's state. A 401 error opens the login screen, other errors show a toast, and success
 * refreshes the library and rebuilds the views. The response handler and the dialog method both do
 * nothing once the activity is no longer active.
 */
package cn.obdador.player;

import android.app.AlertDialog;
import android.content.Intent;

import java.util.List;

import org.json.JSONObject;

public final class MainPlaylistCallback implements ApiCallback {
    public final MainActivity activity;

    public MainPlaylistCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject response, String error, int code) {
        if (!activity.isActive()) {
            return;
        }
        if (error != null) {
            if (code == 401) {
                activity.startActivity(new Intent(activity, LoginActivity.class));
            } else {
                activity.showToast(error);
            }
        } else {
            activity.getSyncController().fetchLibrary(true);
            activity.rebuildViews();
        }
    }

    public void showPlaylistDialog() {
        MainActivity main = activity;
        if (!main.isActive()) return;
        PlaylistViewModel flow = main.m3uImporter;
        int state = flow.state;
        // State 1 only dismisses the current dialog.
        if (state == 1) {
            main.dismissDialog();
            return;
        }
        // syncRetryCount holds the state of the dialog last shown, so an open dialog for the same
        // state is kept rather than rebuilt.
        if (main.currentDialog != null && main.syncRetryCount == state) return;
        main.dismissDialog();
        main.syncRetryCount = state;
        AlertDialog.Builder builder = new AlertDialog.Builder(main).setTitle("我的播放列表");
        // State 2 shows a cancellable reading message, state 4 shows the importer's message, and
        // any other state shows a list labelled by each item's first string.
        if (state == 2) {
            builder.setMessage("正在读取文件…")
                    .setNegativeButton("取消", new MainDialogClickListener(main, 0));
        } else if (state == 4) {
            builder.setMessage(flow.message)
                    .setPositiveButton("知道了", new MainDialogClickListener(main, 1));
        } else {
            List<String[]> items = flow.items;
            String[] labels = new String[items.size()];
            for (int i = 0; i < labels.length; ++i) labels[i] = items.get(i)[0];
            builder.setItems(labels, new MultiDialogClickListener(main, items, 4))
                    .setNegativeButton("关闭", new MainDialogClickListener(main, 2));
        }
        main.currentDialog = builder.create();
        main.currentDialog.setOnCancelListener(new DialogCancelListener2(main, 1));
        main.currentDialog.show();
    }
}
