package cn.obdador.player;

import e4.d0_2;
import e4.e0_2;
import e4.h0_2;
import e4.x_2;
import e4.y_2;
import j4.g_2;

import java.io.IOException;

/**
 * Each request's media URL is checked before the request goes down the chain. Kind 0 requires
 * ApiClient.resolveMediaUrl to accept it. Any other kind requires a1.d_2.l to accept it and also
 * strips credential headers.
 */
public final class MediaRedirectInterceptor implements y_2 {
    public final int kind;

    public MediaRedirectInterceptor(int kind) {
        this.kind = kind;
    }

    @Override
    public final h0_2 a(g_2 chain) {
        try {
            switch (kind) {
                case 0:
                    e0_2 request = chain.e;
                    // A null result rejects the request before any network call is made.
                    if (ApiClient.resolveMediaUrl(((x_2) request.b).h) == null)
                        throw new IOException("下载中转地址无效");
                    return chain.b(request);
                default:
                    e0_2 request2 = chain.e;
                    if (a1.d_2.l(((x_2) request2.b).h) == null)
                        throw new IOException("Unsupported media redirect");

                    // Drop credential headers before the request goes on.
                    d0_2 builder = request2.j();
                    ((c1.d_2) builder.l).l("Cookie");
                    ((c1.d_2) builder.l).l("Authorization");
                    ((c1.d_2) builder.l).l("Proxy-Authorization");
                    ((c1.d_2) builder.l).l("X-CSRF-Token");
                    return chain.b(builder.b());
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
