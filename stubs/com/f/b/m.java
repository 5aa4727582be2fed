// Stand-in: scrambled name for Picasso's com.squareup.picasso.LruCache (not served): a memory cache of
// images that drops the least recently used ones past about a seventh of the app's memory class.
package com.f.b;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

public final class m implements d_2 {
    private final LruCache<String, Bitmap> map;

    public m(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClassMb = am != null ? am.getMemoryClass() : 32;
        map = new LruCache<String, Bitmap>(1024 * 1024 * memoryClassMb / 7) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    @Override
    public Bitmap get(String key) {
        return map.get(key);
    }

    @Override
    public void set(String key, Bitmap bitmap) {
        map.put(key, bitmap);
    }

    /** clear(). */
    public void c() {
        map.evictAll();
    }
}
