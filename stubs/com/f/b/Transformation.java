// Stand-in for Picasso's com.squareup.picasso.Transformation (not served; its callers do not name its
// scrambled class, so the real name is used): turns a loaded image into the one shown. key() tells
// transformations apart in the memory cache.
package com.f.b;

import android.graphics.Bitmap;

public interface Transformation {
    /** The image to show; when it is a new bitmap, source is to be recycled by the transformation. */
    Bitmap transform(Bitmap source);

    String key();
}
