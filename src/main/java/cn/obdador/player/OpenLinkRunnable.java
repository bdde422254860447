package cn.obdador.player;

/** Opens a link in the browser (kind 3: a message's related content). */
public final class OpenLinkRunnable implements Runnable {
    public final int kind;
    public final BaseActivity activity;
    public final String url;

    public OpenLinkRunnable(BaseActivity activity, String url, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void run() {
        activity.openUrl(url);
    }
}
