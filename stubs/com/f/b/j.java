// Stand-in: scrambled name for Picasso's com.squareup.picasso.Downloader, as the served interface
// itself.
package com.f.b;

public interface j extends com.squareup.picasso.Downloader {
}
