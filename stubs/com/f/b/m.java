// Stand-in: scrambled name for Picasso's com.squareup.picasso.LruCache, delegating to the served one
// (which is final) as a d_2 (Cache).
package com.f.b;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.LruCache;

public final class m implements d_2 {
    private final LruCache real;

    public m(Context context) {
        real = new LruCache(context);
    }

    /** clear(). */
    public void c() {
        real.clear();
    }

    @Override
    public Bitmap get(String key) {
        return real.get(key);
    }

    @Override
    public void set(String key, Bitmap bitmap) {
        real.set(key, bitmap);
    }

    @Override
    public int size() {
        return real.size();
    }

    @Override
    public int maxSize() {
        return real.maxSize();
    }

    @Override
    public void clear() {
        real.clear();
    }

    @Override
    public void clearKeyUri(String keyPrefix) {
        real.clearKeyUri(keyPrefix);
    }
}
