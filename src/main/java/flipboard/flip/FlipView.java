package flipboard.flip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds a section's pages stacked on top of each other; the page on top that is visible is the
 * one the user sees.
 */
public class FlipView extends FrameLayout {

    public FlipView(Context context) {
        super(context);
    }

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The page shown now, or null when no page is visible. */
    public View getCurrentView() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View page = getChildAt(i);
            if (page.getVisibility() == View.VISIBLE) {
                return page;
            }
        }
        return null;
    }
}
