package flipboard.util;

import java.io.IOException;

/**
 * Marks every response as publicly cacheable for a long time.
 */
public final class CacheControlInterceptor implements c.u {
    @Override
    public c.ac a(c.u.a_2 chain) throws IOException {

        // Each response is rebuilt with a public Cache-Control header; max-age is counted in
        // seconds.
        c.ac originalResponse = chain.a(chain.a().d().a());
        return originalResponse.f()
                .a("Cache-Control", "public,max-age=30758400")
                .a();
    }
}
