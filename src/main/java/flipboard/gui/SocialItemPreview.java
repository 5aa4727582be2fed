/*
 * Builds a horizontal row in code: a square picture, hidden until a caller shows it, beside a
 * column with the title (at most two lines) over the source.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The item a comments screen is about, shown over its comments: its picture, title and source. */
public class SocialItemPreview extends LinearLayout {
    public final FLMediaView imageView;
    public final TextView titleView;
    public final TextView sourceView;

    public SocialItemPreview(Context context) {
        this(context, null);
    }

    public SocialItemPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // 64 dp in pixels, truncated; at density 3 that is 192 px.
        int size = (int) (getResources().getDisplayMetrics().density * 64);
        imageView = new FLMediaView(context);
        // GONE, so the row keeps no room for the picture until a caller makes it visible.
        imageView.setVisibility(GONE);
        addView(imageView, new LayoutParams(size, size));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        titleView = new TextView(context);
        titleView.setMaxLines(2);
        sourceView = new TextView(context);
        texts.addView(titleView);
        texts.addView(sourceView);
        // Width 0 with weight 1 gives the text column whatever width the picture leaves.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }
}
