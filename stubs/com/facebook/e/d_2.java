// Stand-in: scrambled name for the Messenger SDK's ShareToMessengerParamsBuilder (stood in with the Facebook
// SDK, whose services can't be reached from here): a = uri, b = mime type, c = metadata, d = external uri.
package com.facebook.e;

import android.net.Uri;

public class d_2 {
    public final Uri a;
    public final String b;
    public String c;
    public Uri d;

    d_2(Uri uri, String mimeType) {
        this.a = uri;
        this.b = mimeType;
    }
}
