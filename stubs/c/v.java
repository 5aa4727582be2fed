// Stand-in: scrambled name for OkHttp 3's okhttp3.MediaType (final in the served jar, so wrapped).
package c;

import okhttp3.MediaType;

public final class v {
    final MediaType real;
    /** type(). */
    public final String a;
    /** subtype(). */
    public final String b;

    private v(MediaType real) {
        this.real = real;
        this.a = real.type();
        this.b = real.subtype();
    }

    /** charset(Charset): the charset the type names, else the given one. */
    public java.nio.charset.Charset a(java.nio.charset.Charset defaultValue) {
        return real.charset(defaultValue);
    }

    /** MediaType.parse(String): null when the string is no media type. */
    public static v a(String mediaType) {
        MediaType parsed = MediaType.parse(mediaType);
        return parsed == null ? null : new v(parsed);
    }
}
