// Stand-in: scrambled name for Okio's okio.ForwardingSource: a Source that reads through its delegate,
// with read(sink, byteCount) taking the scrambled Buffer so that subclasses can watch each read.
package d;

import java.io.IOException;

import okio.Buffer;
import okio.Source;
import okio.Timeout;

public class h implements Source {
    private final Source delegate;

    public h(Source delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("delegate == null");
        }
        this.delegate = delegate;
    }

    /** read(Buffer, long): the bytes read into sink, or -1 at the end. */
    public long read(c_2 sink, long byteCount) throws IOException {
        return delegate.read(sink.real, byteCount);
    }

    @Override
    public final long read(Buffer sink, long byteCount) throws IOException {
        return read(new c_2(sink), byteCount);
    }

    @Override
    public Timeout timeout() {
        return delegate.timeout();
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }
}
