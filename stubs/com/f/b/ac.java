// Stand-in: scrambled name for Picasso's com.squareup.picasso.Target (not served). Its callers only
// keep such targets in a set, so none of its callbacks is written here.
package com.f.b;

public interface ac {
}
