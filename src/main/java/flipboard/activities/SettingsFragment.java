package flipboard.activities;

import flipboard.model.SectionPageTemplate;
import flipboard.service.FlipboardManager;

/**
 * The settings screen.
 */
public class SettingsFragment {
    /**
     * The app version reported to the server ("app_version_value") while no other one is chosen:
     * the running version.
     */
    public static final String APP_VERSION_DEFAULT = "4.0.15";

    /** A page template chosen in the debug settings for every page of a section; null lets the grouper choose. */
    public static SectionPageTemplate forcedSectionTemplate;

    /**
     * The ad server the app asks while the "adserver_baseurl" setting names no other: the app's own
     * server.
     */
    public static String defaultAdServerUrl() {
        return FlipboardManager.getPreferences().getString("server_baseurl", "https://fbprod.flipboard.com");
    }
}
