package flipboard.gui;

import flipboard.app.R;

/**
 * On the main thread, when the placeholder magazine could not be made: tells the user the flip failed.
 */
final class FlipUIController$3$2 implements Runnable {
    final FlipUIController$3 this$1;

    FlipUIController$3$2(FlipUIController$3 outer) {
        this$1 = outer;
    }

    @Override
    public final void run() {
        ToastUtil.showError(this$1.this$0.activity, this$1.this$0.activity.getString(R.string.flip_error_generic));
    }
}
