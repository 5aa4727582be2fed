package flipboard.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import com.squareup.picasso.Transformation;

/**
 * Scales an image to fill width x height and crops what is left over, keeping the focus point (in
 * fractions of the image's width and height) as near the middle as the image allows.
 */
public class FocusTransformation implements Transformation {
    private final int width;
    private final int height;
    private final PointF focus;

    public FocusTransformation(int width, int height, PointF focus) {
        this.width = width;
        this.height = height;
        this.focus = focus;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        float scale = Math.max(width / (float) source.getWidth(), height / (float) source.getHeight());
        float scaledWidth = source.getWidth() * scale;
        float scaledHeight = source.getHeight() * scale;
        float left = Math.max(0, Math.min(scaledWidth - width, focus.x * scaledWidth - width / 2f));
        float top = Math.max(0, Math.min(scaledHeight - height, focus.y * scaledHeight - height / 2f));

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(-left, -top);
        Bitmap result = Bitmap.createBitmap(width, height, source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "focus:" + width + "x" + height + "@" + focus.x + "," + focus.y;
    }
}
