package cn.obdador.player;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Kind 7 copies the diagnostics summary to the clipboard. Kind 8 is a sheet's action button: it
 * closes the sheet first, then runs the action.
 */
public final class PanelAction implements Runnable {
    public final Object host;
    public final Object payload;
    public final int kind;

    public PanelAction(Object host, Object payload, int kind) {
        this.host = host;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 7: {
                PlayerActivity activity = (PlayerActivity) host;
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard == null) return;
                clipboard.setPrimaryClip(ClipData.newPlainText("播放诊断", (String) payload));
                return;
            }
            default: {
                PlayerMenuOverlay sheet = (PlayerMenuOverlay) host;
                Runnable action = (Runnable) payload;
                sheet.dismiss();
                action.run();
            }
        }
    }
}
