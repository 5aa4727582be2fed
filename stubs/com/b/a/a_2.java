// Stand-in: scrambled name for Jake Wharton's picasso2-okhttp3-downloader OkHttp3Downloader (not
// served): Picasso's downloads go through the app's OkHttp client.
package com.b.a;

import java.io.IOException;

import c.aa;
import c.ac;
import c.ad;
import c.x;

public final class a_2 implements com.f.b.j {
    private final x client;

    public a_2(x client) {
        this.client = client;
    }

    @Override
    public byte[] load(String url) throws IOException {
        ac response = client.a(new aa.a_2().a(url).a()).b();
        try {
            ad body = response.e();
            if (!response.c() || body == null) {
                throw new IOException(response.c_4 + " " + response.d);
            }
            return body.bytes();
        } finally {
            response.close();
        }
    }
}
