/*
 * Checks that every typeface getter on FlipboardManager, instance and static alike, gives a
 * bundled font asset. The test starts the app and confirms the system-font switch is off. It then
 * reads each typeface's family name through Robolectric's shadow and compares it with an asset
 * path.
 */
package flipboard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * FlipboardManager's typefaces come from the font providers; on this SDK SystemFontCheck says no,
 * so each is the bundled font file.
 */
@RunWith(RobolectricTestRunner.class)
public class TypefacesTest {
    /**
     * The shadow records what the typeface was created from as its family name, so the assertions
     * compare it with asset paths rather than font family names.
     */
    private static String file(Typeface typeface) {
        return shadowOf(typeface).getFontDescription().getFamilyName();
    }

    @Test
    public void eachTypefaceIsItsBundledFont() {
        // Getting the application makes Robolectric build and start the app, so
        // FlipboardManager.instance is set before it is read.
        RuntimeEnvironment.getApplication();
        FlipboardManager m = FlipboardManager.instance;
        assertFalse(FlipboardManager.isUseSystemFont());
        assertEquals("fonts/FaktFlipboard-Normal.otf", file(m.getNormalTypeface()));
        assertEquals("fonts/FaktFlipboard-Medium.otf", file(m.getMediumTypeface()));
        assertEquals("fonts/FaktFlipboardCon-Bold.otf", file(m.getBoldTypeface()));
        assertEquals("fonts/FaktFlipboard-SemiBold.otf", file(m.getSemiBoldTypeface()));
        assertEquals("fonts/FaktFlipboard-Light.otf", file(m.getLightTypeface()));
        assertEquals("fonts/FaktFlipboardCon-Black.otf", file(m.getBlackTypeface()));
        assertEquals("fonts/FaktFlipboard-SemiCondensed-Medium.otf", file(FlipboardManager.getMediumCondensedTypeface()));
        assertEquals("fonts/TiemposText-Regular.otf", file(m.getSerifTypeface()));
        assertEquals("fonts/TiemposText-Semibold.otf", file(m.getBoldSerifTypeface()));
    }
}
