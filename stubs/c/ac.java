// Stand-in: scrambled name for OkHttp 3's okhttp3.Response (final in the served jar, so wrapped). Its
// fields c_4 and d are the response's code and message.
package c;

import java.io.Closeable;

import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ac implements Closeable {
    final Response real;
    /** code(). */
    public final int c_4;
    /** message(). */
    public final String d;

    ac(Response real) {
        this.real = real;
        this.c_4 = real.code();
        this.d = real.message();
    }

    /** request(). */
    public aa a() {
        return new aa(real.request());
    }

    /** isSuccessful(): a code in [200..300). */
    public boolean c() {
        return real.isSuccessful();
    }

    /** body(): null for a response without one. */
    public ad e() {
        ResponseBody body = real.body();
        return body == null ? null : new ad(body);
    }

    /** header(name): its last value, or null. */
    public String a(String name) {
        return real.header(name);
    }

    /** newBuilder(): a builder holding this response. */
    public a_2 f() {
        return new a_2(real.newBuilder());
    }

    /** Response.Builder. */
    public static final class a_2 {
        private final Response.Builder real;

        a_2(Response.Builder real) {
            this.real = real;
        }

        /** header(name, value): replaces any earlier value under that name. */
        public a_2 a(String name, String value) {
            real.header(name, value);
            return this;
        }

        /** build(). */
        public ac a() {
            return new ac(real.build());
        }
    }

    @Override
    public void close() {
        real.close();
    }
}
