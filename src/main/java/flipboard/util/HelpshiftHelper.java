package flipboard.util;

import android.content.Context;
import android.content.Intent;

import flipboard.activities.FlipboardActivity;
import flipboard.service.AppConfig;

/**
 * The app's help centre.
 */
public class HelpshiftHelper {

    /**
     * Opens the help pages named in config.json in the app's web view.
     */
    public static void showHelpCenter(FlipboardActivity activity) {
        FlipboardUtils.openDetail(activity, AppConfig.get().AccountHelpURLString, null);
    }

    /**
     * The help desk's own pushes (extra "origin" = "helpshift") are its to show, not the app's:
     * true for those. The help desk keeps no device registration of its own here.
     */
    public static boolean handleGcmMessage(Context context, Intent intent) {
        return "helpshift".equals(intent.getStringExtra("origin"));
    }

    /** The push registration changed; the help desk has none of its own to update here. */
    public static void notifyGcmRegistered(Context context) {
    }
}
