package flipboard.gui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;

import flipboard.app.AppInfo;
import flipboard.util.Log2;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The icon of a service (from its config's icon url), loaded in the background and drawn in its
 * bounds once it is had; empty until then, or when it cannot be had.
 */
public class ServiceIcon extends Drawable {
    private static final Log2 log = Log2.create("serviceicon");
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap bitmap;

    public ServiceIcon(final String url) {
        if (url == null) {
            return;
        }
        flipboard.util.ImageManager.with(AppInfo.instance.getApplication()); // makes the app's image loader the shared one (before any other use of it)
        Observable.fromCallable(() -> Picasso.get().load(url).get())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loaded -> {
                    bitmap = loaded;
                    invalidateSelf();
                }, error -> log.warning("service icon %s not loaded: %s", url, error));
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, getBounds(), paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap != null ? bitmap.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap != null ? bitmap.getHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
