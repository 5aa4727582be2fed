// Stand-in: scrambled name for Picasso's com.squareup.picasso.Cache (not served): the memory cache of
// decoded images, by request key.
package com.f.b;

import android.graphics.Bitmap;

public interface d_2 {
    Bitmap get(String key);

    void set(String key, Bitmap bitmap);
}
