package flipboard.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An icon that takes the colour of its state: the checked colour while checked, the default
 * colour otherwise. Pressed, it shows the checked colour, and disabled the default colour at half
 * strength, each unless turned off. With no colour for the current state the icon keeps its own.
 */
public class FLChameleonImageView extends ImageView {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    public int defaultColor;
    public boolean defaultColorEnabled;
    public int checkedColor;
    public boolean pressedColorEnabled = true;
    public boolean disabledColorEnabled = true;
    private boolean checked;

    public FLChameleonImageView(Context context) {
        super(context);
    }

    public FLChameleonImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The default colour, from a colour resource. */
    public void setDefaultColorResource(int colorRes) {
        defaultColor = android.support.v4.content.ContextCompat.getColor(getContext(), colorRes);
        defaultColorEnabled = true;
        applyColors();
    }

    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    /** Colours the icon for its current state; called after the colour fields change. */
    public void applyColors() {
        if (!isEnabled() && disabledColorEnabled && defaultColorEnabled) {
            // Half of the default colour's alpha.
            setColorFilter(Color.argb(Color.alpha(defaultColor) / 2, Color.red(defaultColor), Color.green(defaultColor), Color.blue(defaultColor)), PorterDuff.Mode.SRC_IN);
        } else if ((isPressed() && pressedColorEnabled) || checked) {
            setColorFilter(checkedColor, PorterDuff.Mode.SRC_IN);
        } else if (defaultColorEnabled) {
            setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        } else {
            clearColorFilter();
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        applyColors();
    }
}
