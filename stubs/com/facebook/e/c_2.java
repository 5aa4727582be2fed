// Stand-in: scrambled name for the Messenger SDK's com.facebook.messenger.ShareToMessengerParams (stood in with
// the Facebook SDK, whose services can't be reached from here): what an app sends back to Messenger. a(uri,
// mimeType) = newBuilder; d = uri, e = mime type, f = metadata, g = external uri.
package com.facebook.e;

import android.net.Uri;

public class c_2 {
    public final Uri d;
    public final String e;
    public final String f;
    public final Uri g;

    public c_2(d_2 builder) {
        this.d = builder.a;
        this.e = builder.b;
        this.f = builder.c;
        this.g = builder.d;
    }

    public static d_2 a(Uri uri, String mimeType) {
        return new d_2(uri, mimeType);
    }
}
