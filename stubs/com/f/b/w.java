// Stand-in: scrambled name for Picasso's com.squareup.picasso.Request (not served); nested a_2 is
// Request.Builder, whose fields keep their scrambled letters.
package com.f.b;

public final class w {
    private w() {
    }

    /** Request.Builder: the size and scaling that a load asks for. */
    public static final class a_2 {
        /** targetWidth (0: follow the height). */
        public int d;
        /** targetHeight (0: follow the width). */
        public int e;
        /** centerCrop. */
        public boolean f;
        /** centerInside. */
        public boolean g;
        /** onlyScaleDown. */
        public boolean h;
    }
}
