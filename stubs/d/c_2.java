// Stand-in: scrambled name for Okio's okio.Buffer (final in the served jar, so wrapped).
package d;

import okio.Buffer;

public final class c_2 {
    final Buffer real;

    c_2(Buffer real) {
        this.real = real;
    }
}
