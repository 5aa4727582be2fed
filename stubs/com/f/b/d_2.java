// Stand-in: scrambled name for Picasso's com.squareup.picasso.Cache (the memory cache of decoded
// images), as the served interface itself.
package com.f.b;

public interface d_2 extends com.squareup.picasso.Cache {
}
