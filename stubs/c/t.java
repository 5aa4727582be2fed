// Stand-in: scrambled name for OkHttp 3's okhttp3.HttpUrl (final in the served jar, so wrapped).
package c;

import java.util.List;

import okhttp3.HttpUrl;

public final class t {
    final HttpUrl real;

    t(HttpUrl real) {
        this.real = real;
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

    @Override
    public String toString() {
        return real.toString();
    }
}
