// Stand-in: scrambled name for Picasso's com.squareup.picasso.Downloader (not served): fetches the
// bytes of an image URL.
package com.f.b;

import java.io.IOException;

public interface j {
    byte[] load(String url) throws IOException;
}
