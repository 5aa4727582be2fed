package flipboard.gui;

import android.app.Activity;

import e.f_2;
import flipboard.service.FlipboardManager;
import flipboard.util.ShareHelper;

/**
 * Emits the path of the shareable copy of the local image on the main thread.
 */
final class FlipUIController$8$1 implements f_2.a_2 {
    final FlipUIController$8 this$1;

    FlipUIController$8$1(FlipUIController$8 outer) {
        this$1 = outer;
    }

    @Override
    public final void call(Object obj) {
        e.l localImageSubscriber = (e.l) obj;
        // The copy is made on the calling thread. onStart runs before the path is posted to the
        // main thread through FlipUIController$8$1$1.
        String sharePhotoPath = ShareHelper.createShareableImage((Activity) this$1.this$0.activity, this$1.val$sourceUrl);
        localImageSubscriber.onStart();
        FlipboardManager.runOnMainThread(new FlipUIController$8$1$1(this, localImageSubscriber, sharePhotoPath));
    }
}
