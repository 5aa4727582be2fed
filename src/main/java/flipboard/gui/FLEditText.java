package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

import com.rengwuxian.materialedittext.MaterialEditText;

/**
 * The app's edit text: a MaterialEditText (validators, helper text), with a check of whether its
 * text passes the validators that subclasses may answer from their own state.
 */
public class FLEditText extends MaterialEditText {

    public FLEditText(Context context) {
        super(context);
    }

    public FLEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isValid() {
        return validate();
    }
}
