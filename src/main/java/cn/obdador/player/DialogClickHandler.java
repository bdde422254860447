/*
 * Dispatches one dialog button click by kind. Kind 0 opens UpdateActivity from the target
 * activity, kind 1 runs the target as a Runnable, and any other kind sends the target
 * UpdateActivity's user to the settings screen that allows installing unknown apps.
 */
package cn.obdador.player;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0: {
                Context context = (BaseActivity) this.target;
                context.startActivity(new Intent(context, UpdateActivity.class));
                break;
            }
            case 1:
                ((Runnable) this.target).run();
                break;
            default:
                UpdateActivity updateActivity = (UpdateActivity) this.target;
                UpdateState updateState = updateActivity.updateManager.state;
                // Nothing happens while no update info is loaded.
                if (updateState.info != null) {
                    // Record the version and the time of the permission request before leaving;
                    // commit writes synchronously, so the values are stored before the settings
                    // screen opens.
                    updateActivity.updateManager.prefs.edit().putLong("permission_version", updateState.info.versionCode).putLong("permission_time", System.currentTimeMillis()).commit();
                    try {
                        updateActivity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + updateActivity.getPackageName())));
                    } catch (Exception e) {
                        // If the settings screen cannot be opened, remove the recorded request and
                        // show manual instructions instead.
                        updateActivity.updateManager.prefs.edit().remove("permission_version").remove("permission_time").apply();
                        updateActivity.installHintText.setText("无法打开安装权限设置，请在系统应用设置中允许安装未知应用后重试。");
                    }
                }
                break;
        }
    }
}
