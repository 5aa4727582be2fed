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

    /** The text and background colours when off and when on. */
    public void setColors(int offTextColor, int onTextColor, int offBackgroundColor, int onBackgroundColor) {
        int[][] states = {{android.R.attr.state_checked}, {}};
        setTextColor(new android.content.res.ColorStateList(states, new int[]{onTextColor, offTextColor}));
        setBackgroundTintList(new android.content.res.ColorStateList(states, new int[]{onBackgroundColor, offBackgroundColor}));
    }
}
