package flipboard.util;

import android.view.View;

/** A tap anywhere on a text view counts as a tap on its link. */
public class LinkClickListener implements View.OnClickListener {
    private final LinkSpan link;

    public LinkClickListener(LinkSpan link) {
        this.link = link;
    }

    @Override
    public void onClick(View view) {
        link.onClick(view);
    }
}
