/*
 * Dispatches a dialog button press to one of four actions chosen by kind, casting target to the
 * type that action needs. The actions are going back in an account screen, opening the update
 * screen, running a Runnable, or, for any other kind, recording install-permission data and
 * opening the system screen for installing unknown apps. A kind and target that don't match throw
 * ClassCastException on click.
 */
package app.download;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import cn.obdador.player.AccountActivity;
import cn.obdador.player.UpdateActivity;

public final class ActionClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public ActionClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The dialog and the button index are ignored; only kind decides the action.
        switch (kind) {
            case 0:
                AccountActivity account = (AccountActivity) target;
                account.goBack();
                break;
            case 1:
                BaseThemedActivity update =
                        (BaseThemedActivity) target;
                update.startActivity(new Intent(update, UpdateActivity.class));
                break;
            case 2:
                Runnable runnable =
                        (Runnable) target;
                runnable.run();
                break;
            default:
                UpdateActivity updateActivity =
                        (UpdateActivity) target;
                InstallPermissionState state = updateActivity.manager.installState;
                // Without a pending release there is no version to record, so the click does
                // nothing.
                if (state.release == null) break;
                // commit writes synchronously, so both keys are stored before the settings screen
                // is launched.
                updateActivity.manager.prefs.edit().putLong("permission_version", state.release.version)
                        .putLong("permission_time", System.currentTimeMillis()).commit();
                try {
                    updateActivity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + updateActivity.getPackageName())));
                } catch (Exception exception) {
                    // If the settings screen can't be opened, the stored keys are removed again
                    // and a hint is shown in the update screen instead.
                    updateActivity.manager.prefs.edit().remove("permission_version").remove("permission_time").apply();
                    updateActivity.installHintView.setText("无法打开安装权限设置，请在系统应用设置中允许安装未知应用后重试。");
                }
                break;
        }
    }
}
