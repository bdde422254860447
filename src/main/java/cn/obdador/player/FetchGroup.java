package cn.obdador.player;

import java.util.ArrayList;

import okhttp3.Call;

/**
 * One image fetch shared by every request for the same url and kind; the waiters are the
 * ImageLoadRequests that get the result.
 */
public final class FetchGroup {
    public final String key;
    public final String url;
    public final boolean avatar;
    public final ArrayList waiters = new ArrayList();
    public volatile Call call;

    public FetchGroup(String key, String url, boolean avatar) {
        this.key = key;
        this.url = url;
        this.avatar = avatar;
    }
}
