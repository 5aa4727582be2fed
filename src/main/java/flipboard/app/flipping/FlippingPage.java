package flipboard.app.flipping;

import android.graphics.Canvas;
import android.view.View;

/** A page of a flipping pager: it draws itself for the flip and is told when it becomes current. */
public interface FlippingPage {

    int getPageCount();

    int getCurrentPage();

    void setCurrentPage(int page);

    void setNextViewIndex(int index);

    void drawPage(Canvas canvas, int page);

    View getView();

    /** The page became the current one (true) or stopped being it; returns whether it used the change. */
    boolean onStateChange(boolean current);
}
