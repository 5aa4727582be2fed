// Stand-in for Picasso's com.squareup.picasso.Transformation under the name its callers import (they
// do not use a scrambled class name here): the served interface itself, so a transformation written
// against it goes straight to the served RequestCreator.transform.
package com.f.b;

public interface Transformation extends com.squareup.picasso.Transformation {
}
