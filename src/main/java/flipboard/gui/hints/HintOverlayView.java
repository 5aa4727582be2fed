package flipboard.gui.hints;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import flipboard.model.HintType;

/** An overlay that points a hint at a view on the screen below it. */
public class HintOverlayView extends FrameLayout {

    /** A screen part that can tell which of its views a hint of a type points at. */
    public interface HintListener {
        /** The view the hint points at, or null when this part has none to show it on. */
        View findViewForHint(@HintType.Id String hintType);
    }

    public HintOverlayView(Context context) {
        super(context);
    }
}
