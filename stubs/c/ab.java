// Stand-in: scrambled name for OkHttp 3's okhttp3.RequestBody, a RequestBody itself (so Retrofit and
// OkHttp take it as one) delegating to the served body it wraps.
package c;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

public class ab extends RequestBody {
    final RequestBody real;

    ab(RequestBody real) {
        this.real = real;
    }

    /** RequestBody.create(MediaType, byte[]) (name kept). */
    public static ab create(v contentType, byte[] content) {
        return new ab(RequestBody.create(contentType == null ? null : contentType.real, content));
    }

    @Override
    public MediaType contentType() {
        return real.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return real.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        real.writeTo(sink);
    }
}
