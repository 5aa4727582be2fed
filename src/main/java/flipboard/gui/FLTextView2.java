/*
 * A TextView that also meets FLTextIntf, whose setText the inherited TextView method already
 * provides.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's text view.
 */
public class FLTextView2 extends TextView implements FLTextIntf {

    public FLTextView2(Context context) {
        super(context);
    }

    public FLTextView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
