package flipboard.util;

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
}
