package flipboard.app.flipping;

import android.content.Context;
import android.widget.FrameLayout;

/** Holds one page of a flipping pager, with the page's position in the pager. */
public class FlippingContainer extends FrameLayout {
    public int position;

    public FlippingContainer(Context context, int position) {
        super(context);
        this.position = position;
    }

    /** The page held, or null while it is empty. */
    public FlippingPage getPage() {
        return getChildCount() > 0 && getChildAt(0) instanceof FlippingPage ? (FlippingPage) getChildAt(0) : null;
    }
}
