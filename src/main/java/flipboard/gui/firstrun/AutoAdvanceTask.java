/*
 * Scheduled task that moves its FirstLaunchCoverView to page index 1, unless the user has touched
 * it. run() checks touched, then re-checks it on the main thread, because a touch can happen
 * between the two checks. cancel() also cancels the delegate, if one is set.
 */
package flipboard.gui.firstrun;

import flipboard.app.flipping.CoverViewBase;
import flipboard.service.FlipboardManager;

final class AutoAdvanceTask extends CoverViewBase.ScheduledTask {
    CoverViewBase.ScheduledTask delegate;

    final FirstLaunchCoverView owner;

    AutoAdvanceTask(FirstLaunchCoverView owner) {
        // ScheduledTask is an inner class of CoverViewBase, so its constructor has to be called on
        // the owning view instance.
        owner.super();
        this.owner = owner;
    }

    @Override
    public void run() {
        if (!owner.touched) {
            FlipboardManager.instance.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (!owner.touched) {
                        owner.setCurrentViewIndex(1);
                    }
                }
            });
        }
    }

    @Override
    public void cancel() {
        if (delegate != null) {
            delegate.cancel();
        }
        super.cancel();
    }
}
