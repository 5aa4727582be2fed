// Stand-in: scrambled name for Picasso's com.squareup.picasso.Request; nested a_2 is Request.Builder,
// whose fields (private in the served class) its callers read and set directly, so they are kept here
// and x hands them to the served RequestCreator when it loads.
package com.f.b;

public final class w {
    private w() {
    }

    /** Request.Builder: the size and scaling that a load asks for. */
    public static final class a_2 {
        /** targetWidth. */
        public int d;
        /** targetHeight. */
        public int e;
        /** centerCrop. */
        public boolean f;
        /** centerInside. */
        public boolean g;
        /** onlyScaleDown. */
        public boolean h;
    }
}
