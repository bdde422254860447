/*
 * Dialog choice handler that calls DownloadActivity.resolveTask with the stored info and true as
 * the second argument. Mode 0 passes true as the third argument, and any other mode passes false.
 */
package cn.obdador.player;

import android.content.DialogInterface;

import org.json.JSONObject;

public final class DownloadOptionClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final DownloadActivity activity;
    public final JSONObject info;

    public DownloadOptionClickListener(DownloadActivity owner, JSONObject info, int mode) {
        this.mode = mode;
        activity = owner;
        this.info = info;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The clicked index is ignored; only the mode fixed at construction decides the call.
        switch (mode) {
            case 0:
                activity.resolveTask(info, true, true);
                break;
            default:
                activity.resolveTask(info, true, false);
                break;
        }
    }
}
