package support;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import cn.obdador.player.MainActivity;
import cn.obdador.player.MultiDialogClickListener;
import cn.obdador.player.PlaylistInput;
import cn.obdador.player.UpdateActivity;
import cn.obdador.player.UpdateInfo;
import cn.obdador.player.UpdateManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Kind 6 opens a content URI for the M3U import; kind 2 receives the automatic update check of
 * the main screen and offers a newer version unless it was postponed.
 */
public final class DeferredCall implements PlaylistInput, UpdateResultListener {
    public final int kind;
    public final Object target;
    public final Object payload;

    public DeferredCall(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final FileInputStream openInput(CancellationSignal signal) throws IOException {
        ParcelFileDescriptor descriptor = ((ContentResolver) target).openFileDescriptor((Uri) payload, "r", signal);
        return descriptor == null ? null : new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
    }

    @Override
    public final void onResult(UpdateInfo info, String error) {
        MainActivity activity = (MainActivity) ((WeakReference) target).get();
        UpdateManager manager = (UpdateManager) payload;
        // Errors and "no newer version" stay silent on the automatic check.
        if (info == null || activity == null || !activity.isActive()) return;
        // A version the user put off is not offered again until its postponement ends.
        if (manager.prefs.getLong("later_version", 0L) == info.versionCode
                && System.currentTimeMillis() < manager.prefs.getLong("later_until", 0L)) return;
        new AlertDialog.Builder(activity).setTitle("发现新版本 " + info.versionName)
                .setPositiveButton("查看", new cn.obdador.player.DialogClickHandler(activity, 0))
                .setNegativeButton("稍后", new MultiDialogClickListener(manager, info, 0))
                .setOnCancelListener(new cn.obdador.player.DialogCancelListener(manager, info)).show();
    }
}
