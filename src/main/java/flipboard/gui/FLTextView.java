package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's text view, under the name most of the code uses. It is an {@link FLTextView2}, so a view
 * declared as one can be read as either.
 */
public class FLTextView extends FLTextView2 {

    public FLTextView(Context context) {
        super(context);
    }

    public FLTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** setTextSize(unit, size) under the name the item views call. */
    public void applyTextSize(int unit, int size) {
        setTextSize(unit, size);
    }

    public void setTextSizeWithUnit(int unit, int size) {
        setTextSize(unit, size);
    }
}
