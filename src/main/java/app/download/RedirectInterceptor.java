/*
 * HTTP interceptor with two modes. Mode 0 lets a request through unchanged only if extractMediaUrl
 * accepts its URL. The other mode requires c0_2.l to accept the URL, then rebuilds the request
 * before passing it on; either rejection throws IOException.
 */
package app.download;

import java.io.IOException;

public final class RedirectInterceptor implements u3.s_2 {
	public final int mode;

	public RedirectInterceptor(int mode) {
		this.mode = mode;
	}

	@Override
	public final u3.z_2 a(z3.g_2 chain) {
		try {
			switch (mode) {
				case 0: {
					b4.g_2 request = chain.e;
					String urlString = ApiClient.extractMediaUrl(((u3.r_2) request.b).h);
					if (urlString == null) {
						throw new IOException("\u4e0b\u8f7d\u4e2d\u8f6c\u5730\u5740\u65e0\u6548");
					}
					return chain.b(request);
				}
				default: {
					b4.g_2 request = chain.e;
					String urlString = androidx.lifecycle.c0_2.l(((u3.r_2) request.b).h);
					if (urlString == null) {
						throw new IOException("Unsupported media redirect");
					}
					// Calls i with the Cookie, Authorization, Proxy-Authorization and X-CSRF-Token
					// names on the copied request's headers before it goes further.
					h2.h_2 builder = request.j();
					u3.o_2 headers = (u3.o_2) builder.k;
					headers.i("Cookie");
					headers = (u3.o_2) builder.k;
					headers.i("Authorization");
					headers = (u3.o_2) builder.k;
					headers.i("Proxy-Authorization");
					headers = (u3.o_2) builder.k;
					headers.i("X-CSRF-Token");
					request = builder.c();
					return chain.b(request);
				}
			}
		} catch (Throwable thrown) {
			// Rethrows the IOException unchecked, since a does not declare it.
			throw sneakyThrow(thrown);
		}
	}

	// Lets checked exceptions pass through a method that does not declare them.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
