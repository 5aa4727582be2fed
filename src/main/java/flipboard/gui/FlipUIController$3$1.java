package flipboard.gui;

import flipboard.model.Magazine;

/**
 * On the main thread, once the placeholder magazine exists on the server: flips the item into it.
 */
final class FlipUIController$3$1 implements Runnable {
    final FlipUIController$3 this$1;
    final Magazine val$magazine;

    FlipUIController$3$1(FlipUIController$3 outer, Magazine magazine) {
        this$1 = outer;
        val$magazine = magazine;
    }

    @Override
    public final void run() {
        this$1.this$0.flipIntoMagazine(val$magazine);
    }
}
