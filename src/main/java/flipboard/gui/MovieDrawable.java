/*
 * Plays an animated Movie as a Drawable: each draw advances the movie clock by the real time since
 * the previous draw and renders the current frame at the movie's own size into a private bitmap.
 * It then paints that bitmap scaled to cover the bounds and centered. While started, each draw
 * posts a redraw 44 ms later, so the animation keeps going until stop() clears the flag.
 */
package flipboard.gui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import flipboard.service.FlipboardManager;

/**
 * A drawable that plays an animated {@link Movie}.
 */
public final class MovieDrawable extends Drawable implements Animatable {
    private final Movie movie;
    private final Bitmap frameBitmap;
    private final Canvas frameCanvas;
    private final int duration;

    private boolean running;
    /**
     * Position in the movie in milliseconds, kept below duration by the modulo in draw.
     */
    private int movieTime;
    /**
     * Zero until the first draw, which therefore shows the frame at time 0 without advancing.
     */
    private long lastFrameTime;
    private Rect bounds;

    public MovieDrawable(Movie movie) {
        this.movie = movie;
        frameBitmap = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.RGB_565);
        frameCanvas = new Canvas(frameBitmap);
        duration = movie.duration();
        bounds = getBounds();
    }

    @Override
    public void start() {
        running = true;
        invalidateSelf();
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return movie.duration() > 0 && running;
    }

    @Override
    public void draw(Canvas canvas) {
        long currentTime = SystemClock.elapsedRealtime();

        // Animate
        if (duration > 0 && lastFrameTime > 0) {
            movieTime += (currentTime - lastFrameTime);
            // Wraps around for looping: with duration 1000, movieTime 950 and 100 ms elapsed, 1050
            // % 1000 gives 50.
            movieTime %= duration;
            movie.setTime(movieTime);
        }

        // Render to bitmap and then to canvas
        movie.draw(frameCanvas, 0, 0);

        // Render centered scaled to current bounds
        canvas.save();
        int width = bounds.width();
        int height = bounds.height();
        // The larger ratio makes the frame cover the bounds and crops the overflow: bounds 200x100
        // with a 100x100 movie give scale 2, a 200x200 image.
        float scale = Math.max((float) width / movie.width(), (float) height / movie.height());
        int scaledWidth = (int) (movie.width() * scale);
        int scaledHeight = (int) (movie.height() * scale);
        // Splits the overflow evenly, here shifting up by (100 - 200) / 2 = -50.
        canvas.translate((width - scaledWidth) / 2, (height - scaledHeight) / 2);
        canvas.scale(scale, scale);
        canvas.drawBitmap(frameBitmap, 0, 0, null);
        canvas.restore();

        lastFrameTime = currentTime;

        // Movies with zero duration never repost, so they redraw only when invalidated from
        // outside.
        if (isRunning()) {
            FlipboardManager.postDelayed3(new Runnable() {
                @Override
                public void run() {
                    invalidateSelf();
                }
            }, 44L);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public int getIntrinsicWidth() {
        return movie.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return movie.height();
    }
}
