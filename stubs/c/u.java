// Stand-in: scrambled name for OkHttp 3's okhttp3.Interceptor, whose intercept is written a(chain);
// nested a_2 is Interceptor.Chain (a() = request(), a(request) = proceed(request)). c.x.a_2 joins these
// to the served client.
package c;

import java.io.IOException;

public interface u {
    ac a(a_2 chain) throws IOException;

    /** Interceptor.Chain. */
    interface a_2 {
        aa a();

        ac a(aa request) throws IOException;
    }
}
