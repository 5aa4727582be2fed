package flipboard.activities;

import android.app.Activity;
import android.content.Intent;

/**
 * The content guide on tablets: the same lists as on phones, opened over the contents screen, and
 * left once a section has been picked.
 */
public class ContentDrawerTabletActivity extends ContentDrawerPhoneActivity {

    /** Opens the guide; category names a folder to open at once (or null), navFrom where it was opened from. */
    public static void start(Activity activity, String category, String navFrom) {
        Intent intent = new Intent(activity, ContentDrawerTabletActivity.class);
        if (category != null) {
            intent.putExtra("extra_open_to_category", category);
        }
        intent.putExtra("flipboard_nav_from", navFrom);
        activity.startActivity(intent);
    }
}
