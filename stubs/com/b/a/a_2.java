// Stand-in: scrambled name for the OkHttp3 downloader of Picasso (served as
// com.squareup.picasso.OkHttp3Downloader, which is final), delegating to it: Picasso's downloads go
// through the app's OkHttp client.
package com.b.a;

import com.squareup.picasso.OkHttp3Downloader;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class a_2 implements com.f.b.j {
    private final OkHttp3Downloader real;

    public a_2(OkHttpClient client) {
        real = new OkHttp3Downloader(client);
    }

    @Override
    public Response load(Request request) throws IOException {
        return real.load(request);
    }

    @Override
    public void shutdown() {
        real.shutdown();
    }
}
