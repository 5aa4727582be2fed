package flipboard.gui;

import java.io.IOException;

/**
 * On the main thread: hands the path of the shareable copy to the subscriber, or an error when no
 * copy could be made.
 */
final class FlipUIController$8$1$1 implements Runnable {
    final FlipUIController$8$1 this$2;
    final e.l val$subscriber;
    final String val$sharePhotoPath;

    FlipUIController$8$1$1(FlipUIController$8$1 outer, e.l subscriber, String sharePhotoPath) {
        this$2 = outer;
        val$subscriber = subscriber;
        val$sharePhotoPath = sharePhotoPath;
    }

    @Override
    public final void run() {
        if (val$sharePhotoPath == null) {
            val$subscriber.onError(new IOException("no copy of " + this$2.this$1.val$sourceUrl));
            return;
        }
        val$subscriber.onNext(val$sharePhotoPath);
        val$subscriber.onCompleted();
    }
}
