package flipboard.gui.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import flipboard.model.FeedItem;

/**
 * The view of an item's detail screen. initialize() lays out the layout the subclass names inside
 * it, then lets the subclass set up its toolbar.
 */
public abstract class DetailView extends FrameLayout {
    /** The item shown; null for a view that shows a page of its own. */
    protected final FeedItem detailItem;

    public DetailView(Context context, FeedItem item) {
        super(context);
        detailItem = item;
    }

    protected void initialize() {
        LayoutInflater.from(getContext()).inflate(getLayoutId(), this, true);
        setupToolbar();
    }

    protected abstract int getLayoutId();

    protected void setupToolbar() {
    }

    /** Changes are animated only while the view is shown; a hidden one changes at once. */
    protected boolean shouldAnimate() {
        return isShown();
    }
}
