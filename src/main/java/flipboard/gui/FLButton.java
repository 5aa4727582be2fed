/*
 * A Button that adds no behaviour: its three constructors pass their arguments straight to Button.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's button.
 */
public class FLButton extends Button {

    public FLButton(Context context) {
        super(context);
    }

    public FLButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
