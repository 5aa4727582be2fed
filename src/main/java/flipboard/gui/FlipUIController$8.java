package flipboard.gui;

import e.f_2;

/**
 * Once the storage permission is answered: the path of a shareable copy of the local image
 * (FlipUIController$8$1), or an error when the permission was refused.
 */
final class FlipUIController$8 implements e.c.g<Boolean, f_2<String>> {
    final FlipUIController this$0;
    final String val$sourceUrl;

    FlipUIController$8(FlipUIController controller, String sourceUrl) {
        this$0 = controller;
        val$sourceUrl = sourceUrl;
    }

    @Override
    public final f_2<String> call(Boolean granted) {
        if (!granted) {
            return f_2.a((Throwable) new SecurityException("storage permission refused"));
        }
        return f_2.a(new FlipUIController$8$1(this));
    }
}
