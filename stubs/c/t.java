// Stand-in: scrambled name for OkHttp 3's okhttp3.HttpUrl (final in the served jar, so wrapped).
package c;

import java.util.List;

import okhttp3.HttpUrl;

public final class t {
    final HttpUrl real;
    /** host(). */
    public final String b;
    /** pathSegments(). */
    public final List<String> d;

    t(HttpUrl real) {
        this.real = real;
        this.b = real.host();
        this.d = real.pathSegments();
    }

    /** HttpUrl.parse(String): null when the string is no http or https URL. */
    public static t f(String url) {
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        return parsed == null ? null : new t(parsed);
    }

    /** pathSize(). */
    public int f() {
        return real.pathSize();
    }

    /** pathSegments(). */
    public List<String> i() {
        return real.pathSegments();
    }

    /** encodedPath(). */
    public String g() {
        return real.encodedPath();
    }

    /** HttpUrl.Builder. */
    public static final class a_2 {
        private final HttpUrl.Builder real = new HttpUrl.Builder();

        /** scheme(String). */
        public a_2 a(String scheme) {
            real.scheme(scheme);
            return this;
        }

        /** host(String). */
        public a_2 b(String host) {
            real.host(host);
            return this;
        }

        /** Adds input's characters pos to limit as one path segment (encoded already, or not). */
        public void a(String input, int pos, int limit, boolean addTrailingSlash, boolean alreadyEncoded) {
            String segment = input.substring(pos, limit);
            if (alreadyEncoded) {
                real.addEncodedPathSegment(segment);
            } else {
                real.addPathSegment(segment);
            }
            if (addTrailingSlash) {
                real.addPathSegment("");
            }
        }

        /** addQueryParameter(String, String). */
        public a_2 a(String name, String value) {
            real.addQueryParameter(name, value);
            return this;
        }

        /** build(). */
        public t b() {
            return new t(real.build());
        }
    }

    @Override
    public String toString() {
        return real.toString();
    }
}
