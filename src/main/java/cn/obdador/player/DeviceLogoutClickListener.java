/*
 * Handles a tap on a device's logout button by asking for confirmation in a dialog, whose positive
 * button hands the device, index and button to SessionDeleteListener.
 */
package cn.obdador.player;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import org.json.JSONObject;

public final class DeviceLogoutClickListener implements View.OnClickListener {
    public final AccountActivity activity;
    public final JSONObject device;
    public final String deviceId;
    public final Button button;
    public final int index;

    public DeviceLogoutClickListener(int index, Button button, AccountActivity activity, String deviceId, JSONObject device) {
        this.activity = activity;
        this.device = device;
        this.button = button;
        this.index = index;
        this.deviceId = deviceId;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        AccountActivity accountActivity = this.activity;
        String str = this.deviceId;
        int i = this.index;
        // The dialog appears only while accountActivity.isCurrentRequest accepts the stored
        // deviceId and index; otherwise the tap does nothing.
        if (accountActivity.isCurrentRequest(str, i)) {
            // When device_label is missing, the message falls back to a generic label, and the
            // cancel button only closes the dialog.
            new AlertDialog.Builder(accountActivity).setTitle("退出此设备？").setMessage(this.device.optString("device_label", "此设备") + "将需要重新登录。").setNegativeButton("取消", null).setPositiveButton("退出设备", new SessionDeleteListener(i, this.button, accountActivity, str, this.device)).show();
        }
    }
}
