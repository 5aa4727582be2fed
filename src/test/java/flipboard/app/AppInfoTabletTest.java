package flipboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * App facts on a tablet configuration (a fresh JVM per test class, as isTablet is computed once).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
public class AppInfoTabletTest {
    @Test
    public void aLargeScreenIsATablet() {
        assertEquals("apad", AppInfo.getDeviceType());
        assertTrue(AppInfo.isTablet());
        assertFalse(AppInfo.isPhone());
        assertTrue(AppInfo.INSTANCE.getScreenInfo(), AppInfo.getScreenInches() > 7f);
    }
}
