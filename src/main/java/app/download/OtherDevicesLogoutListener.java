/*
 * Handles the "log out other devices" button. If the account screen is still current, it confirms
 * with the user and then runs LogoutClickListener in mode 1 with the same token and button.
 */
package app.download;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import cn.obdador.player.AccountActivity;

public final class OtherDevicesLogoutListener implements View.OnClickListener {
    public OtherDevicesLogoutListener(AccountActivity activity, int deviceId, String token, Button button) {
        this.activity = activity; this.deviceId = deviceId; this.token = token; this.button = button;
    }
    public final AccountActivity activity;
    public final int deviceId;
    public final String token;
    public final Button button;
    @Override public final void onClick(View ignoredView) {
        AccountActivity host = activity; String sessionToken = token; int id = deviceId;
        // Ignores the click if the screen's session or device no longer match.
        if (!host.isStillCurrent(sessionToken, id)) return;
        new AlertDialog.Builder(host).setTitle("退出其他设备？").setMessage("当前 App 保持登录，其他设备需要重新登录。").setNegativeButton("取消", null)
                .setPositiveButton("确认退出", new LogoutClickListener(host, id, sessionToken, button, 1)).show();
    }
}
