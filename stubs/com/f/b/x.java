// Stand-in: scrambled name for Picasso's com.squareup.picasso.RequestCreator, delegating to the served
// one. Its field b (Request.Builder) is read and set by callers; its scaling flags go to the served
// RequestCreator when the image is loaded.
package com.f.b;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.squareup.picasso.RequestCreator;

import java.io.IOException;

public final class x {
    private final RequestCreator real;
    /** The request's size and scaling (Request.Builder). */
    public final w.a_2 b = new w.a_2();

    x(RequestCreator real) {
        this.real = real;
    }

    /** transform(Transformation). */
    public x a(Transformation transformation) {
        real.transform(transformation);
        return this;
    }

    /** resize(int, int). */
    public x a(int targetWidth, int targetHeight) {
        real.resize(targetWidth, targetHeight);
        b.d = targetWidth;
        b.e = targetHeight;
        return this;
    }

    /** into(ImageView). */
    public void a(ImageView target) {
        scaled().into(target);
    }

    /** get(). */
    public Bitmap c() throws IOException {
        return scaled().get();
    }

    private RequestCreator scaled() {
        if (b.f) {
            real.centerCrop();
        }
        if (b.g) {
            real.centerInside();
        }
        if (b.h) {
            real.onlyScaleDown();
        }
        return real;
    }
}
