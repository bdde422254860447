package app.tasks;

import cn.obdador.player.DownloadActivity;
import cn.obdador.player.LoginActivity;

/**
 * A once-a-second refresh chosen by kind. Kind 0 is the download list's progress ticker (the
 * download manager reports byte progress only when asked), running while the list shows. Kind 5 is
 * the login screen's resend countdown: it refreshes the send-code button while the screen is
 * resumed; onResume posts it and onPause removes it.
 */
public final class DownloadRefresher implements Runnable {
    public final int kind;
    public final Object activity;

    public DownloadRefresher(Object activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                DownloadActivity downloads = (DownloadActivity) activity;
                if (!downloads.visible || downloads.downloader == null) return;
                downloads.refreshTaskViews();
                downloads.handler.postDelayed(this, 1000);
                return;
            }
            default: {
                LoginActivity login = (LoginActivity) activity;
                login.updateSendCodeButton();
                login.handler.postDelayed(this, 1000);
            }
        }
    }
}
