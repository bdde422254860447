/*
 * Click handler for a device's logout-others button. It shows a confirmation dialog only while the
 * activity still treats this device id and index as the current request. The confirm button passes
 * the same device data to DialogClickListener with action code 1.
 */
package cn.obdador.player;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

public final class LogoutOthersClickListener implements View.OnClickListener {
    public final int deviceIndex;
    public final String deviceId;
    public final Button button;
    public final AccountActivity activity;
    public LogoutOthersClickListener(AccountActivity activity, int deviceIndex, String deviceId, Button button) {
        this.activity = activity;
        this.deviceIndex = deviceIndex;
        this.deviceId = deviceId;
        this.button = button;
    }

    @Override
    public void onClick(View ignoredView) {
        // Stale clicks are dropped before any dialog is built.
        if (!this.activity.isCurrentRequest(this.deviceId, this.deviceIndex)) return;
        new AlertDialog.Builder(this.activity)
                .setTitle("退出其他设备？")
                .setMessage("当前 App 保持登录，其他设备需要重新登录。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认退出", new DialogClickListener(
                    this.activity, this.deviceIndex, this.deviceId, this.button, 1))
                .show();
    }
}
