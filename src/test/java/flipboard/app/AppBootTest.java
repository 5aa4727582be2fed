/*
 * Checks what FlipboardApplication.onCreate derives from the global preferences: the launch
 * bookkeeping, the locale override, the font scale, and the list treatment chosen by the
 * follow-discovery setting. restart commits the edited preferences first and then reruns onCreate
 * on the same Application, so each rerun reads exactly the values just written.
 */
package flipboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import flipboard.experiments.Features;
import flipboard.service.FlipboardManager;
import flipboard.service.GlobalPrefs;

/**
 * App boot: the Application that the manifest names starts, and each step of onCreate acts on the
 * preferences it reads. A second onCreate stands for the next start of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class AppBootTest {

    private FlipboardApplication restart(SharedPreferences.Editor settings) {
        settings.commit();
        FlipboardApplication app = (FlipboardApplication) RuntimeEnvironment.getApplication();
        app.onCreate();
        return app;
    }

    @Test
    public void bootRunsEveryStepAndKeepsTheFirstLaunchTime() {
        FlipboardApplication app = (FlipboardApplication) RuntimeEnvironment.getApplication();
        // Waits for the app to report ready before any boot result is read.
        FlipboardApplication.awaitReady();
        SharedPreferences prefs = GlobalPrefs.getGlobalSharedPrefs();
        assertEquals(app, AppInfo.getApplication());
        // Passes only when the manager's preferences are non-null; the ternary reduces that check
        // to an equality with app.
        assertEquals(app, FlipboardManager.instance.getPreferences() == null ? null : app);
        assertEquals("4.0.15", prefs.getString("lastLaunchedVersion", null));
        assertEquals("4.0.15.4219", prefs.getString("lastLaunchedMinorVersion", null));
        assertTrue(AppInfo.INSTANCE.getUpgradeChecked());
        long firstLaunchTime = prefs.getLong("firstLaunchTime", 0L);
        // The first boot stored a non-zero first launch time, and the restart below must not
        // overwrite it.
        assertNotEquals(0L, firstLaunchTime);

        restart(prefs.edit().putString("locale_override", "fr_CA").putString("pref_font_size", "150")
                .putString("pref_key_follow_discovery_insert", "3").putInt("launchCount", 7).putInt("currentVersionLaunchCount", 3));

        assertEquals(firstLaunchTime, prefs.getLong("firstLaunchTime", 0L));
        // AppInfo holds the stored counts, 7 and 3, as they were written.
        assertEquals(7, AppInfo.launchCount);
        assertEquals(3, AppInfo.buildCount);
        assertEquals(new Locale("fr", "CA"), app.getBaseContext().getResources().getConfiguration().locale);
        DisplayMetrics metrics = AppInfo.INSTANCE.getResources().getDisplayMetrics();
        // A font size of "150" scales text by 1.5, rounded to an eighth. With density 1.0: 1.5 ×
        // 1.0 × 8 = 12, and 12 / 8 = 1.5.
        assertEquals(Math.round(1.5f * metrics.density * 8) / 8f, metrics.scaledDensity, 0f);
        // A follow-discovery insert of "3" turns lists on with the LIST treatment.
        assertTrue(Features.listEnabled);
        assertEquals(Features.Treatment.LIST, Features.listTreatment);
    }

    @Test
    public void aBareLanguageOverrideIsItsOwnCountryAndOtherListGroupsTurnListsOff() {
        SharedPreferences prefs = GlobalPrefs.getGlobalSharedPrefs();
        FlipboardApplication app = restart(prefs.edit().putString("locale_override", "de")
                .putString("pref_key_follow_discovery_insert", "4"));
        // A bare language code takes its own code as the country, so "de" gives de_DE.
        assertEquals(new Locale("de", "DE"), app.getBaseContext().getResources().getConfiguration().locale);
        assertEquals(Features.Treatment.LIST_WAM, Features.listTreatment);

        restart(prefs.edit().putString("pref_key_follow_discovery_insert", "0"));
        assertFalse(Features.listEnabled);
        assertEquals(Features.Treatment.NO_TREATMENT, Features.listTreatment);
    }
}
