// Stand-in: scrambled name for OkHttp 3's okhttp3.FormBody (final in the served jar, so wrapped);
// nested a_2 is FormBody.Builder.
package c;

import okhttp3.FormBody;

public final class q extends ab {

    q(FormBody real) {
        super(real);
    }

    /** FormBody.Builder. */
    public static final class a_2 {
        private final FormBody.Builder real = new FormBody.Builder();

        /** add(name, value). */
        public a_2 a(String name, String value) {
            real.add(name, value);
            return this;
        }

        /** build(). */
        public q a() {
            return new q(real.build());
        }
    }
}
