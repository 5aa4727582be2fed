// Stand-in: scrambled name for Picasso's com.squareup.picasso.Target, as the served interface itself.
package com.f.b;

public interface ac extends com.squareup.picasso.Target {
}
