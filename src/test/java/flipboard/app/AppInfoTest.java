/*
 * Checks the facts AppInfo reports on the default phone configuration, how dotted version strings
 * are ranked, and how the upgrade check treats an older stored app version.
 */
package flipboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import flipboard.service.FlipboardManager;

/**
 * App facts on the default phone configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {
    @Test
    public void aPhoneReportsItsFacts() {
        assertEquals("aphone", AppInfo.getDeviceType());
        assertTrue(AppInfo.isPhone());
        assertEquals("4.0.15", AppInfo.versionString());
        // The full version joins the short version and the build number with a slash, then repeats
        // both, dotted, after a comma.
        assertEquals("4.0.15/4219,4.0.15.4219", AppInfo.INSTANCE.getAppVersion());
        String screen = AppInfo.INSTANCE.getScreenInfo();
        assertTrue(screen, screen.contains(String.valueOf(AppInfo.INSTANCE.getResources().getDisplayMetrics().densityDpi)));
        assertTrue(AppInfo.INSTANCE.isAfterBuildTime());
    }

    @Test
    public void versionsCompareByTheirDottedParts() {
        // 4.0.15 ranks above 4.0.9, so the parts compare as numbers and not as text, where "15"
        // would sort before "9".
        assertTrue(FlipboardManager.parseVersion("4.0.15") > FlipboardManager.parseVersion("4.0.9"));
        assertTrue(FlipboardManager.parseVersion("4.1") > FlipboardManager.parseVersion("4.0.15"));
        assertEquals(0L, FlipboardManager.parseVersion(null));
    }

    @Test
    public void anOlderStoredAppVersionIsDroppedOnUpgrade() {
        // With no last launched version kept, the check drops the stored 3.9.1 and leaves a launch
        // count of 1.
        FlipboardManager.getPreferences().edit().remove("lastLaunchedVersion").putString("app_version_value", "3.9.1").commit();
        AppInfo.INSTANCE.checkVersionUpgrade();
        assertFalse(FlipboardManager.getPreferences().contains("app_version_value"));
        assertEquals(1, FlipboardManager.getPreferences().getInt("currentVersionLaunchCount", 0));
    }
}
