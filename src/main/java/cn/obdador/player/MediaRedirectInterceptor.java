package cn.obdador.player;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

/**
 * Each request's media URL is checked before the request goes down the chain. Kind 0 requires
 * ApiClient.resolveMediaUrl to accept it. Any other kind requires MediaUrls.checkDirectUrl to accept it and also
 * strips credential headers.
 */
public final class MediaRedirectInterceptor implements Interceptor {
    public final int kind;

    public MediaRedirectInterceptor(int kind) {
        this.kind = kind;
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) {
        try {
            switch (kind) {
                case 0:
                    Request request = chain.request();
                    // A null result rejects the request before any network call is made.
                    if (ApiClient.resolveMediaUrl(request.url().toString()) == null)
                        throw new IOException("下载中转地址无效");
                    return chain.proceed(request);
                default:
                    Request request2 = chain.request();
                    if (MediaUrls.checkDirectUrl(request2.url().toString()) == null)
                        throw new IOException("Unsupported media redirect");

                    // Drop credential headers before the request goes on.
                    Request.Builder builder = request2.newBuilder();
                    builder.removeHeader("Cookie");
                    builder.removeHeader("Authorization");
                    builder.removeHeader("Proxy-Authorization");
                    builder.removeHeader("X-CSRF-Token");
                    return chain.proceed(builder.build());
            }
        } catch (Throwable thrown) {
            // The unchecked cast lets checked exceptions such as the IOExceptions above propagate
            // unwrapped from a method that declares none.
            throw rethrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
