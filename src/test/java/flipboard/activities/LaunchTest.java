/*
 * Drives LaunchActivity under Robolectric with launcher-style intents and checks which activity it
 * starts next, after seeding the shared preferences it reads. newInstall starts a server, logs out
 * and resets the first-launch and home-mode keys, so each test begins at a first launch. launch
 * creates the activity, asserts it finished, and returns the intent it started. Tests then change
 * single preference keys between launches, which moves the routing from the cover to the home
 * carousel, the contents screen or a section.
 */
package flipboard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import flipboard.gui.board.HomeCarouselActivity;
import flipboard.service.FlipboardManager;
import flipboard.service.StandInServer;
import server.FlapServer;

/** Where a launch goes: the first-launch cover, a stored store referral, the home (or the contents screen); a widget tap. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** Launches as the launcher does; LaunchActivity finishes in onCreate, so (as on a device) it is never started. */
    static Intent launch(Intent intent) {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        // Returns null if LaunchActivity started nothing; callers call getComponent() on the
        // result directly, so a null makes the test throw instead of failing an assertion.
        return shadowOf(activity).getNextStartedActivity();
    }

    static Intent launcherTap() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LaunchActivity.class);
    }

    /** A new install: first launch, home carousel mode. */
    static FlapServer newInstall() {
        FlapServer server = StandInServer.start();
        FlipboardManager.instance.logOut(null);
        // home_mode is removed rather than set, which puts the launch on the default path: the
        // cover while first_launch_done is false, the carousel once it is true.
        FlipboardManager.getPreferences().edit().putBoolean("first_launch_done", false).remove("home_mode").commit();
        return server;
    }

    @Test
    public void firstLaunchOpensTheCoverThenTheHomeOrTheContentsScreen() {
        newInstall();
        Intent first = launch(launcherTap());
        assertEquals(FirstLaunchCategoryPickerActivity.class.getName(), first.getComponent().getClassName());
        // On a first launch the cover's intent carries the subscribe-referral flag set to true.
        assertTrue(first.getBooleanExtra(LaunchActivity.subscribeReferralExtra, false));

        FlipboardManager.getPreferences().edit().putBoolean("first_launch_done", true).commit();
        assertEquals(HomeCarouselActivity.class.getName(), launch(launcherTap()).getComponent().getClassName());
        // Only home_mode changes here; first_launch_done stays true from the step above, so the
        // TOC value alone switches the target.
        FlipboardManager.getPreferences().edit().putString("home_mode", "TOC").commit();
        assertEquals(TOCActivity.class.getName(), launch(launcherTap()).getComponent().getClassName());
    }

    @Test
    public void aStoredReferralIsHandledAndDropped() {
        newInstall();
        // The stored value is a server JSON answer, and only a success with a result link is
        // followed. The link's sid is percent-encoded twice, and the section intent carries it
        // decoded once, as the sid assertion below shows.
        FlipboardManager.getPreferences().edit().putString("key_playstore_flipit_redirect",
                "{\"success\":true,\"result\":\"flipboard://showsection/flipboard/topic%252Fscience\"}").commit();
        Intent opened = launch(launcherTap());
        assertEquals(SectionActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("flipboard/topic%2Fscience", opened.getStringExtra("sid"));
        // Handling the referral removes its key, so the next launch does not open the section
        // again.
        assertNull(FlipboardManager.getPreferences().getString("key_playstore_flipit_redirect", null));

        // a referral the server did not lengthen stays stored, and the cover opens
        FlipboardManager.getPreferences().edit().putString("key_playstore_flipit_redirect", "{\"success\":false}").commit();
        // With success false the launch falls through to the cover, because first_launch_done is
        // still false from newInstall.
        assertEquals(FirstLaunchCategoryPickerActivity.class.getName(), launch(launcherTap()).getComponent().getClassName());
        assertEquals("{\"success\":false}", FlipboardManager.getPreferences().getString("key_playstore_flipit_redirect", null));
    }

    @Test
    public void aWidgetTapIsTracked() {
        newInstall();
        FlipboardManager.getPreferences().edit().putBoolean("first_launch_done", true).commit();
        Intent tap = launcherTap().putExtra("launch_from", "widget");
        Intent home = launch(tap);
        assertEquals(HomeCarouselActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("widget", FlipboardManager.getPendingActivityName());
        // The launch consumes launch_from: it becomes the pending activity name and is removed
        // from the same Intent object that was passed in.
        assertFalse(tap.hasExtra("launch_from"));
    }
}
