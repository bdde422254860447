package cn.obdador.player;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Checks for direct media addresses, and the client that fetches them. A direct source is fetched
 * without the session cookies, and every request and redirect must name a public host.
 */
public final class MediaUrls {
    private MediaUrls() {
    }

    /** Returns the url when it is an http(s) address on a public host, otherwise null. */
    public static String checkDirectUrl(String url) {
        return url != null && PlayerAppUtils.isPublicHttpUrl(url) ? url : null;
    }

    /** The client for the direct line: no cookie jar, each hop checked by MediaRedirectInterceptor(1). */
    public static OkHttpClient newDirectClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(45L, TimeUnit.SECONDS)
                .addNetworkInterceptor(new MediaRedirectInterceptor(1))
                .build();
    }
}
