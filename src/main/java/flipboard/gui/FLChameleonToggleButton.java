package flipboard.gui;

import android.content.Context;
import android.widget.ToggleButton;
import android.util.AttributeSet;

/** An on/off button (share to a service as well, for one) whose look follows its state. */
public class FLChameleonToggleButton extends ToggleButton {

    public FLChameleonToggleButton(Context context) {
        super(context);
    }

    public FLChameleonToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
