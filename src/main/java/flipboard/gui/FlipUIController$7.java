package flipboard.gui;

import java.io.IOException;

import e.f_2;
import flipboard.util.FlipboardUtils;

/**
 * Scales the copy of the local image down to the size a flip uploads, giving the path of the
 * scaled file.
 */
final class FlipUIController$7 implements e.c.g<String, f_2<String>> {
    /** The most pixels an uploaded image keeps (2 megapixels). */
    private static final int MAX_IMAGE_PIXELS = 1024 * 1024 * 2;
    final FlipUIController this$0;

    FlipUIController$7(FlipUIController controller) {
        this$0 = controller;
    }

    @Override
    public final f_2<String> call(String imagePath) {
        try {
            return f_2.a(FlipboardUtils.downscaleImage(this$0.activity, imagePath, MAX_IMAGE_PIXELS));
        } catch (IOException e) {
            return f_2.a((Throwable) e);
        }
    }
}
