package flipboard.gui.section;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import flipboard.app.R;

/**
 * A small badge beside an avatar that tells where a post comes from, such as a tweet.
 */
public class AttributionBadgeView extends AppCompatImageView {

    /** Where the post comes from. */
    public enum BadgeType {
        TWEET(R.drawable.attribution_badge_tweet);

        final int drawableId;

        BadgeType(int drawableId) {
            this.drawableId = drawableId;
        }
    }

    public AttributionBadgeView(Context context) {
        super(context);
    }

    public AttributionBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAttribution(BadgeType type) {
        setImageResource(type.drawableId);
    }
}
