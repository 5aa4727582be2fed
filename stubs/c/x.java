// Stand-in: scrambled name for OkHttp 3's okhttp3.OkHttpClient. It is an OkHttpClient itself, whose
// calls and newBuilder() go to the served client built by x.a_2 (so Retrofit and the code that uses the
// real names take it as it is); nested a_2 is OkHttpClient.Builder, taking scrambled interceptors (c.u).
package c;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class x extends OkHttpClient {
    /** The served client without the scrambled interceptors; a_2 starts from it again. */
    private final OkHttpClient base;
    private final List<u> interceptors;
    private final List<u> networkInterceptors;
    /** The served client that runs the calls: base plus the scrambled interceptors. */
    private final OkHttpClient real;

    private x(OkHttpClient base, List<u> interceptors, List<u> networkInterceptors) {
        this.base = base;
        this.interceptors = new ArrayList<u>(interceptors);
        this.networkInterceptors = new ArrayList<u>(networkInterceptors);
        OkHttpClient.Builder builder = base.newBuilder();
        for (u interceptor : interceptors) {
            builder.addInterceptor(new Adapter(interceptor));
        }
        for (u interceptor : networkInterceptors) {
            builder.addNetworkInterceptor(new Adapter(interceptor));
        }
        this.real = builder.build();
    }

    /** newCall(Request). */
    public e_2 a(aa request) {
        return new e_2(real.newCall(request.real));
    }

    /** newBuilder(): a builder with this client's settings and interceptors. */
    public a_2 a() {
        return new a_2(base.newBuilder(), interceptors, networkInterceptors);
    }

    @Override
    public Call newCall(Request request) {
        return real.newCall(request);
    }

    @Override
    public OkHttpClient.Builder newBuilder() {
        return real.newBuilder();
    }

    /** OkHttpClient.Builder. */
    public static final class a_2 {
        private final OkHttpClient.Builder real;
        private final List<u> interceptors;
        private final List<u> networkInterceptors;

        public a_2() {
            this(new OkHttpClient.Builder(), new ArrayList<u>(), new ArrayList<u>());
        }

        private a_2(OkHttpClient.Builder real, List<u> interceptors, List<u> networkInterceptors) {
            this.real = real;
            this.interceptors = new ArrayList<u>(interceptors);
            this.networkInterceptors = new ArrayList<u>(networkInterceptors);
        }

        /** cookieJar(CookieJar). */
        public a_2 a(CookieJar cookieJar) {
            real.cookieJar(cookieJar);
            return this;
        }

        /** cache(Cache). */
        public a_2 a(c_2 cache) {
            real.cache(cache == null ? null : cache.real);
            return this;
        }

        /** addInterceptor(Interceptor). */
        public a_2 a(u interceptor) {
            interceptors.add(interceptor);
            return this;
        }

        /** connectTimeout(long, TimeUnit). */
        public a_2 a(long timeout, TimeUnit unit) {
            real.connectTimeout(timeout, unit);
            return this;
        }

        /** readTimeout(long, TimeUnit). */
        public a_2 b(long timeout, TimeUnit unit) {
            real.readTimeout(timeout, unit);
            return this;
        }

        /** writeTimeout(long, TimeUnit). */
        public a_2 c(long timeout, TimeUnit unit) {
            real.writeTimeout(timeout, unit);
            return this;
        }

        /** interceptors(): the application interceptors, to change in place. */
        public List<u> a() {
            return interceptors;
        }

        /** networkInterceptors(): the network interceptors, to change in place. */
        public List<u> b() {
            return networkInterceptors;
        }

        /** build(). */
        public x c() {
            return new x(real.build(), interceptors, networkInterceptors);
        }
    }

    /** Runs a scrambled interceptor as a served one. */
    private static final class Adapter implements Interceptor {
        private final u interceptor;

        Adapter(u interceptor) {
            this.interceptor = interceptor;
        }

        @Override
        public okhttp3.Response intercept(final Interceptor.Chain chain) throws IOException {
            return interceptor.a(new u.a_2() {
                @Override
                public aa a() {
                    return new aa(chain.request());
                }

                @Override
                public ac a(aa request) throws IOException {
                    return new ac(chain.proceed(request.real));
                }
            }).real;
        }
    }
}
