package flipboard.util;

import android.content.Context;
import android.content.Intent;

import flipboard.activities.DetailActivity;

/**
 * Intents for the app's screens.
 */
public class NavigationHelper {

    /**
     * An intent for the detail screen: the item (or, with a null item, the URL put under
     * "detail_open_url" by the caller) from the section. singleItem shows it alone rather than
     * paging through the section's items; fromSection tells that it was opened from a section's
     * pages; navFrom names the place it was opened from, for usage.
     */
    public static Intent createDetailIntent(Context context, String itemId, String sectionId, boolean singleItem, boolean fromSection, String navFrom) {
        Intent intent = new Intent(context, DetailActivity.class);
        intent.putExtra("extra_current_item", itemId);
        intent.putExtra("sid", sectionId);
        intent.putExtra("extra_single_item", singleItem);
        intent.putExtra("fromSection", fromSection);
        intent.putExtra("flipboard_nav_from", navFrom);
        return intent;
    }
}
