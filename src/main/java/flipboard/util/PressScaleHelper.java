/*
 * Shrinks a view to 95% over 100 ms when the touch goes down, and animates it back to full size on
 * release or cancel. If the release comes while the shrink animation is still running, the release
 * is recorded and the scale-back starts only when that animation ends. This keeps a quick tap from
 * cutting the press short.
 */
package flipboard.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.View;

/**
 * Adds a gradual "press" and "unpress" animation to a view
 */
public final class PressScaleHelper {
    private final float pressedScale;
    private final long animDuration;
    private final View target;
    /**
     * True from touch down until the shrink animation ends.
     */
    boolean pressed = false;
    /**
     * Set when a release arrives during the shrink. The animation's end listener consumes it.
     */
    boolean releasePending = false;

    public PressScaleHelper(View target) {
        this.target = target;
        this.pressedScale = 0.95f;
        this.animDuration = 100;
    }

    public void onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            pressed = true;
            target.animate().scaleX(pressedScale).scaleY(pressedScale).setDuration(animDuration)
                .setListener(new ScaleBackListener(this));
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            // A release during the shrink is deferred, because starting the scale-back now would
            // replace the running animation.
            if (pressed) {
                releasePending = true;
            } else {
                scaleBack();
            }
            break;
        }
    }

    /**
     * Listener for scaling back to normal after a press.
     */
    final class ScaleBackListener extends AnimatorListenerAdapter {
        final PressScaleHelper helper;

        ScaleBackListener(PressScaleHelper helper) {
            this.helper = helper;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The press is over; a deferred release now triggers the scale-back.
            helper.pressed = false;
            if (helper.releasePending) {
                helper.releasePending = false;
                helper.scaleBack();
            }
        }
    }

    final void scaleBack() {
        target.animate().scaleX(1).scaleY(1).setDuration(animDuration);
    }
}
