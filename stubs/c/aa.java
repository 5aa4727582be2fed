// Stand-in: scrambled name for OkHttp 3's okhttp3.Request (final in the served jar, so wrapped); nested
// a_2 is Request.Builder.
package c;

import okhttp3.Request;
import okhttp3.RequestBody;

public final class aa {
    final Request real;

    aa(Request real) {
        this.real = real;
    }

    /** url(). */
    public t a() {
        return new t(real.url());
    }

    /** body(): null for a request without one. */
    public ab c() {
        RequestBody body = real.body();
        if (body == null || body instanceof ab) {
            return (ab) body;
        }
        return new ab(body);
    }

    /** newBuilder(): a builder holding this request. */
    public a_2 d() {
        return new a_2(real.newBuilder());
    }

    /** Request.Builder. */
    public static final class a_2 {
        private final Request.Builder real;

        public a_2() {
            this(new Request.Builder());
        }

        private a_2(Request.Builder real) {
            this.real = real;
        }

        /** url(String). */
        public a_2 a(String url) {
            real.url(url);
            return this;
        }

        /** header(name, value): replaces any earlier value under that name. */
        public a_2 a(String name, String value) {
            real.header(name, value);
            return this;
        }

        /** method(method, body). */
        public a_2 a(String method, ab body) {
            real.method(method, body);
            return this;
        }

        /** post(body). */
        public a_2 a(ab body) {
            real.post(body);
            return this;
        }

        /** build(). */
        public aa a() {
            return new aa(real.build());
        }
    }
}
