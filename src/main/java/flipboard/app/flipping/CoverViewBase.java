package flipboard.app.flipping;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;

/**
 * Base of the cover pages that can be flipped past their ends: pulled down they offer a refresh,
 * pulled up they load more. A cover is drawn on the colour and pattern of its
 * {@link PullRefreshConfig}.
 */
public abstract class CoverViewBase extends FrameLayout {
    protected final PullRefreshConfig pullRefreshConfig;

    public CoverViewBase(Context context, PullRefreshConfig pullRefreshConfig) {
        super(context);
        this.pullRefreshConfig = pullRefreshConfig;
        if (pullRefreshConfig.backgroundPattern != null) {
            setBackground(pullRefreshConfig.backgroundPattern);
        } else {
            setBackgroundColor(pullRefreshConfig.backgroundColor);
        }
    }

    /**
     * How the pull-to-refresh and load-more pages look: texts, pictures, spacing and type.
     */
    public static class PullRefreshConfig {
        public int backgroundColor;
        public Drawable backgroundPattern;
        public Drawable pullRefreshDrawable;
        public String flipDownToRefreshText;
        public String releaseToRefreshText;
        public String flipUpToLoadMoreText;
        public String releaseToLoadMoreText;
        /** Space between items, in pixels. */
        public int itemSpace;
        public Typeface typeface;
        /** Whether a refresh or load is running now. */
        public boolean loading;
        public boolean portraitOrientation;
    }
}
