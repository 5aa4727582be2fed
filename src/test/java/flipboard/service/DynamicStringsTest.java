/*
 * Changes the default locale and broadcasts ACTION_LOCALE_CHANGED. After each change it runs until
 * a known key translates to that locale's text. Canadian French has its own table, and France's
 * French uses the fr table. German has none, so it falls back to the English text. A key found in
 * no table comes back unchanged.
 */
package flipboard.service;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import server.FlapServer;

/**
 * The string overrides come from dynamicStrings.json for the current locale, else "en"; a locale
 * change reloads the files.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicStringsTest {
    /**
     * The default is set before the broadcast so that whatever handles the broadcast reads the new
     * locale.
     */
    private static void changeLocale(Locale locale) {
        Locale.setDefault(locale);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
    }

    @Test
    public void stringsFollowTheLocaleWithEnglishAsFallback() {
        RuntimeEnvironment.getApplication();
        // Before the server starts, a table already exists from the bundled file.
        assertNotNull("the bundled table", FlipboardManager.instance.getStringOverrides());
        FlapServer server = StandInServer.start();
        try {
            FlipboardManager m = FlipboardManager.instance;
            idleUntil("en", () -> "Sign in".equals(m.translateString("sign_in_button")));
            changeLocale(Locale.CANADA_FRENCH);
            idleUntil("fr_CA", () -> "Vos nouvelles, du serveur de remplacement (Canada)".equals(m.translateString("welcome_title")));
            changeLocale(Locale.FRANCE);
            idleUntil("fr", () -> "Se connecter".equals(m.translateString("sign_in_button")));
            changeLocale(Locale.GERMANY);
            // A locale with no entry of its own gets the English string.
            idleUntil("en for de", () -> "Sign in".equals(m.translateString("sign_in_button")));
            // An unknown key is returned as it was given.
            assertEquals("no_such_key", m.translateString("no_such_key"));
        } finally {
            server.stop();
        }
    }
}
