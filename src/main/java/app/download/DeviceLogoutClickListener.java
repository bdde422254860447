/*
 * Handles the logout button on one device row. If the account screen still shows the same token
 * and device, it asks for confirmation. On confirm, LogoutClickListener2 receives the device id,
 * button, token and row data.
 */
package app.download;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import cn.obdador.player.AccountActivity;

import org.json.JSONObject;

public final class DeviceLogoutClickListener implements View.OnClickListener {
    public DeviceLogoutClickListener(int deviceId, Button button, AccountActivity activity, String token, JSONObject data) {
        this.activity = activity;
        this.data = data;
        this.button = button;
        this.deviceId = deviceId;
        this.token = token;
    }
    public final AccountActivity activity;
    public final JSONObject data;
    public final Button button;
    public final int deviceId;
    public final String token;
    @Override public final void onClick(View ignoredView) {
        AccountActivity host = activity; String defaultLabel = "此设备"; String sessionToken = token; int id = deviceId;
        // Ignores the click if the account screen has since reloaded or changed session.
        if (!host.isStillCurrent(sessionToken, id)) return;
        // The message names the device from device_label, falling back to "此设备".
        new AlertDialog.Builder(host).setTitle("退出此设备？").setMessage(data.optString("device_label", defaultLabel) + "将需要重新登录。").setNegativeButton("取消", null).setPositiveButton("退出设备", new LogoutClickListener2(id, button, host, sessionToken, data)).show();
    }
}
