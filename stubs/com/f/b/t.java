// Stand-in: scrambled name for Picasso's com.squareup.picasso.Picasso (not served): loads images by URL
// through its downloader on a few background threads, scales them as each request asks, keeps them in
// its memory cache and sets them into image views on the main thread. Nested a_2 is Picasso.Builder,
// e_2 is Picasso.Priority.
package com.f.b;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class t {
    private static t singleton;

    final j downloader;
    final d_2 cache;
    private final ExecutorService executor = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, "Picasso");
        thread.setDaemon(true);
        return thread;
    });
    /** The request that each view waits for; a later request for the same view replaces it. */
    private final Map<ImageView, x> pending = new WeakHashMap<ImageView, x>();

    private t(j downloader, d_2 cache) {
        this.downloader = downloader;
        this.cache = cache;
    }

    /** with(Context): the instance set by a(t), or one with the default downloader and cache. */
    public static synchronized t a(Context context) {
        if (singleton == null) {
            singleton = new a_2(context).a();
        }
        return singleton;
    }

    /** setSingletonInstance(Picasso). */
    public static synchronized void a(t picasso) {
        if (singleton != null) {
            throw new IllegalStateException("Singleton instance already exists.");
        }
        singleton = picasso;
    }

    /** load(String). */
    public x a(String url) {
        return new x(this, url);
    }

    /** The image for a request, from the memory cache or else downloaded and decoded on this thread. */
    Bitmap load(x request) throws IOException {
        String key = request.key();
        Bitmap bitmap = cache.get(key);
        if (bitmap != null) {
            return bitmap;
        }
        byte[] data = downloader.load(request.url);
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            throw new IOException("cannot decode image from " + request.url);
        }
        bitmap = request.transform(bitmap);
        cache.set(key, bitmap);
        return bitmap;
    }

    /** into(ImageView): shows a cached image at once, else loads it in the background. */
    void into(final x request, final ImageView view) {
        Bitmap cached = cache.get(request.key());
        synchronized (pending) {
            pending.remove(view);
        }
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        synchronized (pending) {
            pending.put(view, request);
        }
        final Handler main = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            final Bitmap bitmap;
            try {
                bitmap = load(request);
            } catch (IOException | RuntimeException e) {
                android.util.Log.w("Picasso", "failed to load " + request.url, e);
                synchronized (pending) {
                    if (pending.get(view) == request) {
                        pending.remove(view);
                    }
                }
                return;
            }
            main.post(() -> {
                synchronized (pending) {
                    if (pending.get(view) != request) {
                        return;
                    }
                    pending.remove(view);
                }
                view.setImageBitmap(bitmap);
            });
        });
    }

    /** Picasso.Builder; fields a and b are its downloader and memory cache. */
    public static final class a_2 {
        private final Context context;
        /** downloader. */
        public j a;
        /** memory cache. */
        public d_2 b;

        public a_2(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        /** build(). */
        public t a() {
            j downloader = a != null ? a : new com.b.a.a_2(new c.x.a_2().c());
            d_2 cache = b != null ? b : new m(context);
            return new t(downloader, cache);
        }
    }

    /** Picasso.Priority: a = LOW, b = NORMAL, c = HIGH. */
    public enum e_2 {
        a, b, c
    }
}
