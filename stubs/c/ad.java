// Stand-in: scrambled name for OkHttp 3's okhttp3.ResponseBody, a ResponseBody itself (byteStream(),
// source(), contentLength() keep their names) delegating to the served body it wraps.
package c;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.BufferedSource;

public final class ad extends ResponseBody {
    private final ResponseBody real;

    /** Stand-in plumbing: the served body under this name. */
    public ad(ResponseBody real) {
        this.real = real;
    }

    @Override
    public MediaType contentType() {
        return real.contentType();
    }

    @Override
    public long contentLength() {
        return real.contentLength();
    }

    @Override
    public BufferedSource source() {
        return real.source();
    }

    @Override
    public void close() {
        real.close();
    }
}
