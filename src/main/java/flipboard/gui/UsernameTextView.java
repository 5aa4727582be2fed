package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

import flipboard.app.R;

/**
 * A user's name, followed by a badge when the account is verified (any verified type shows it).
 */
public class UsernameTextView extends FLTextView {

    public UsernameTextView(Context context) {
        super(context);
    }

    public UsernameTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVerifiedType(String verifiedType) {
        setCompoundDrawablesWithIntrinsicBounds(0, 0, verifiedType != null ? R.drawable.verified_badge : 0, 0);
    }
}
