package flipboard.toolbox;

import android.graphics.Matrix;
import android.widget.ImageView;

/**
 * Helpers for ImageViews.
 */
public class ImageViewUtil {

    /** Draws the view's image through the given matrix instead of its scale type. */
    public static void applyImageMatrix(ImageView imageView, Matrix matrix) {
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageMatrix(matrix);
    }
}
