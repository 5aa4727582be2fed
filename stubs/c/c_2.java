// Stand-in: scrambled name for OkHttp 3's okhttp3.Cache (final in the served jar, so wrapped): an HTTP
// response cache in a directory, of at most the given size in bytes.
package c;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;

public final class c_2 {
    final Cache real;

    public c_2(File directory, long maxSize) {
        this.real = new Cache(directory, maxSize);
    }

    /** delete(): removes the cache and everything it stored. */
    public void a() throws IOException {
        real.delete();
    }
}
