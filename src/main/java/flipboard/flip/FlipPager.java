package flipboard.flip;

import android.view.View;

/** A pager of flippable pages: the page shown now, its index, and the pager's size. */
public interface FlipPager {

    int getCurrentItem();

    void setCurrentItem(int index);

    /** Goes to the page, flipping there when animate is set. */
    void setCurrentItem(int index, boolean animate);

    View getCurrentView();

    int getWidth();

    int getHeight();
}
