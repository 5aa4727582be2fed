// Stand-in: scrambled name for Picasso's com.squareup.picasso.Picasso, delegating to the served
// Picasso it wraps. Nested a_2 is Picasso.Builder (its downloader and memory cache are the fields a
// and b, which its callers set directly), e_2 is Picasso.Priority.
package com.f.b;

import android.content.Context;

import com.squareup.picasso.Picasso;

public final class t {
    private static t singleton;

    private final Picasso real;

    private t(Picasso real) {
        this.real = real;
    }

    /** with(Context): the instance set by a(t), or else one built with Picasso's defaults. */
    public static synchronized t a(Context context) {
        if (singleton == null) {
            a(new a_2(context).a());
        }
        return singleton;
    }

    /** setSingletonInstance(Picasso). */
    public static synchronized void a(t picasso) {
        Picasso.setSingletonInstance(picasso.real);
        singleton = picasso;
    }

    /** load(String). */
    public x a(String url) {
        return new x(real.load(url));
    }

    /** Picasso.Builder; the fields a and b, when set, become its downloader and memory cache. */
    public static final class a_2 {
        private final Picasso.Builder real;
        /** downloader. */
        public j a;
        /** memory cache. */
        public d_2 b;

        public a_2(Context context) {
            real = new Picasso.Builder(context);
        }

        /** build(). */
        public t a() {
            if (a != null) {
                real.downloader(a);
            }
            if (b != null) {
                real.memoryCache(b);
            }
            return new t(real.build());
        }
    }

    /** Picasso.Priority. */
    public enum e_2 {
        a(Picasso.Priority.LOW), b(Picasso.Priority.NORMAL), c(Picasso.Priority.HIGH);

        final Picasso.Priority real;

        e_2(Picasso.Priority real) {
            this.real = real;
        }
    }
}
