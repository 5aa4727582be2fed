package flipboard.util;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/** A link inside a text that runs a click listener when tapped. */
public class LinkSpan extends ClickableSpan {
    private final View.OnClickListener listener;

    public LinkSpan(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        listener.onClick(widget);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        super.updateDrawState(paint);
        paint.setUnderlineText(false);
    }
}
