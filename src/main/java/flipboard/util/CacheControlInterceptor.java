/*
 * An OkHttp interceptor that passes each request through unchanged, then replaces the response's
 * Cache-Control header so it may be cached publicly for 30758400 seconds, which is 356 days.
 */
package flipboard.util;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Marks every response as publicly cacheable for a long time.
 */
public final class CacheControlInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {

        Response originalResponse = chain.proceed(chain.request().newBuilder().build());
        return originalResponse.newBuilder()
                .header("Cache-Control", "public,max-age=30758400")
                .build();
    }
}
