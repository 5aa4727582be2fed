// Stand-in: scrambled name for Okio's okio.Okio.
package d;

import okio.BufferedSource;
import okio.Okio;
import okio.Source;

public final class l {
    private l() {
    }

    /** Okio.buffer(Source). */
    public static BufferedSource a(Source source) {
        return Okio.buffer(source);
    }
}
