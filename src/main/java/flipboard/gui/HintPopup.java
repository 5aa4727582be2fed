package flipboard.gui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A one-time hint that points at a view: its content on a coloured background, below the anchor
 * (VERTICAL) or beside it (HORIZONTAL). A tap on it runs the click action (when given) and, with
 * autoDismiss, closes it.
 */
public class HintPopup extends PopupWindow {
    public enum Orientation {
        VERTICAL, HORIZONTAL
    }

    private final View anchor;
    private final Orientation orientation;
    /** Close the hint on a tap. */
    public boolean autoDismiss = true;

    public HintPopup(Context context, View anchor, View content, Orientation orientation, int color, final Runnable onClick) {
        super(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.anchor = anchor;
        this.orientation = orientation;
        setBackgroundDrawable(new ColorDrawable(color));
        setOutsideTouchable(true);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClick != null) {
                    onClick.run();
                }
                if (autoDismiss) {
                    dismiss();
                }
            }
        });
    }

    public void show() {
        if (orientation == Orientation.VERTICAL) {
            showAsDropDown(anchor);
        } else {
            showAsDropDown(anchor, anchor.getWidth(), -anchor.getHeight());
        }
    }
}
