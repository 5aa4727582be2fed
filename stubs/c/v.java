// Stand-in: scrambled name for OkHttp 3's okhttp3.MediaType (final in the served jar, so wrapped).
package c;

import okhttp3.MediaType;

public final class v {
    final MediaType real;

    private v(MediaType real) {
        this.real = real;
    }

    /** MediaType.parse(String): null when the string is no media type. */
    public static v a(String mediaType) {
        MediaType parsed = MediaType.parse(mediaType);
        return parsed == null ? null : new v(parsed);
    }
}
