// Stand-in: scrambled name for Picasso's com.squareup.picasso.RequestCreator (not served): one image
// load, with the size and scaling in its field b and any transformations, run by its Picasso (t).
package com.f.b;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class x {
    private final t picasso;
    final String url;
    /** The request's size and scaling (Request.Builder). */
    public final w.a_2 b = new w.a_2();
    private final List<Transformation> transformations = new ArrayList<Transformation>();

    x(t picasso, String url) {
        this.picasso = picasso;
        this.url = url;
    }

    /** transform(Transformation). */
    public x a(Transformation transformation) {
        transformations.add(transformation);
        return this;
    }

    /** resize(int, int): 0 for one side keeps the aspect ratio. */
    public x a(int targetWidth, int targetHeight) {
        if (targetWidth < 0 || targetHeight < 0) {
            throw new IllegalArgumentException("Width and height must be positive number or 0.");
        }
        if (targetWidth == 0 && targetHeight == 0) {
            throw new IllegalArgumentException("At least one dimension has to be positive number.");
        }
        b.d = targetWidth;
        b.e = targetHeight;
        return this;
    }

    /** into(ImageView). */
    public void a(ImageView target) {
        picasso.into(this, target);
    }

    /** get(): loads on this thread (not the main one). */
    public Bitmap c() throws IOException {
        return picasso.load(this);
    }

    /** The memory cache key: the URL with the size, scaling and transformations. */
    String key() {
        StringBuilder key = new StringBuilder(url).append('\n');
        key.append("resize:").append(b.d).append('x').append(b.e);
        if (b.f) {
            key.append(" centerCrop");
        }
        if (b.g) {
            key.append(" centerInside");
        }
        if (b.h) {
            key.append(" onlyScaleDown");
        }
        for (Transformation transformation : transformations) {
            key.append('\n').append(transformation.key());
        }
        return key.toString();
    }

    /** Scales (and for centerCrop crops) the decoded image to the requested size, then transforms it. */
    Bitmap transform(Bitmap source) {
        Bitmap result = source;
        int width = source.getWidth();
        int height = source.getHeight();
        if ((b.d != 0 || b.e != 0) && width > 0 && height > 0) {
            float scaleX = b.d != 0 ? b.d / (float) width : b.e / (float) height;
            float scaleY = b.e != 0 ? b.e / (float) height : b.d / (float) width;
            int cropX = 0;
            int cropY = 0;
            int cropWidth = width;
            int cropHeight = height;
            if (b.f && b.d != 0 && b.e != 0) {
                // Fill the whole target with one scale, cutting the overflowing side at both ends.
                float scale = Math.max(scaleX, scaleY);
                cropWidth = Math.min(width, Math.round(b.d / scale));
                cropHeight = Math.min(height, Math.round(b.e / scale));
                cropX = (width - cropWidth) / 2;
                cropY = (height - cropHeight) / 2;
                scaleX = scaleY = scale;
            } else if (b.g) {
                // Fit inside the target with one scale.
                scaleX = scaleY = Math.min(scaleX, scaleY);
            }
            boolean larger = scaleX > 1f || scaleY > 1f;
            if (b.h && larger) {
                scaleX = scaleY = 1f;
            }
            if (scaleX != 1f || scaleY != 1f || cropWidth != width || cropHeight != height) {
                Matrix matrix = new Matrix();
                matrix.preScale(scaleX, scaleY);
                result = Bitmap.createBitmap(source, cropX, cropY, cropWidth, cropHeight, matrix, true);
                if (result != source) {
                    source.recycle();
                }
            }
        }
        for (Transformation transformation : transformations) {
            result = transformation.transform(result);
        }
        return result;
    }
}
