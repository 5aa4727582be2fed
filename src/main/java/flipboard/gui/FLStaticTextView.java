package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A text view for text that does not change while shown (titles, labels).
 */
public class FLStaticTextView extends FLTextView2 {

    public FLStaticTextView(Context context) {
        super(context);
    }

    public FLStaticTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
