package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

/**
 * A flipper of drill-down pages: a new page slides in over the current one, and going back slides
 * it out again and drops it.
 */
public class FLViewFlipper extends ViewFlipper {
    private static final long SLIDE_MILLIS = 250;

    public FLViewFlipper(Context context) {
        super(context);
    }

    public FLViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Adds the page after the shown one and slides it in. */
    public void addViewAnimated(View view) {
        addView(view);
        setInAnimation(slide(1, 0));
        setOutAnimation(slide(0, -1));
        setDisplayedChild(indexOfChild(view));
    }

    /** Slides back to the page before the shown one and drops the page that was shown. */
    public void goBack() {
        final View top = getCurrentView();
        int index = getDisplayedChild();
        if (index == 0) {
            return;
        }
        setInAnimation(slide(-1, 0));
        setOutAnimation(slide(0, 1));
        setDisplayedChild(index - 1);
        post(new Runnable() {
            @Override
            public void run() {
                removeView(top);
            }
        });
    }

    /** Whether a page is sliding in or out now. */
    public boolean isAnimating() {
        return running(getInAnimation()) || running(getOutAnimation());
    }

    private static boolean running(Animation animation) {
        return animation != null && animation.hasStarted() && !animation.hasEnded();
    }

    private static Animation slide(float fromX, float toX) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        animation.setDuration(SLIDE_MILLIS);
        return animation;
    }
}
