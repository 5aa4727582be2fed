/*
 * Runs the tablet contents screen in a large landscape configuration with native graphics, so
 * views get real sizes. tiles collects section titles page by page from the activity's pager. The
 * first test counts getState requests to show one sync when the screen opens and none on an
 * immediate resume. The second turns on the contents switch in SettingsActivity, checks that a
 * launcher launch then routes to TOCActivity, and measures the tile grid before saving a
 * screenshot.
 */
package flipboard.activities;

import static flipboard.service.StandInServer.count;
import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import flipboard.app.R;
import flipboard.gui.toc.TOCPage;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.StandInServer;
import flipboard.service.User;
import server.FlapServer;

/** The tablet contents screen (chosen in settings) shows the user's sections as tiles on pages, synced when due. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TOCActivityTest {

    private static List<String> tiles(TOCActivity activity) {
        List<String> titles = new ArrayList<>();
        for (TOCPage page : activity.pager.getPages()) {
            // Titles are gathered in page order and then tile order within a page, so the list
            // comparisons below check order as well as content.
            for (Section section : page.getSections()) {
                titles.add(section.getTitle());
            }
        }
        return titles;
    }

    @Test
    public void theContentsShowTheServersSectionsAfterADueSync() {
        FlapServer server = StandInServer.start();
        long uid = server.uid("grace");
        FlipboardManager.instance.switchUser(new User(String.valueOf(uid)));
        FlipboardManager.getPreferences().edit().putBoolean("first_launch_done", true).commit();
        // Requests are counted by this exact log line, which includes the user's uid and the 200
        // status.
        String stateRequest = "GET /v1/social/getState/" + uid + " -> 200";
        long asked = count(server, stateRequest);

        TOCActivity activity = Robolectric.buildActivity(TOCActivity.class).setup().get();
        idleUntil("the synced tiles", () -> tiles(activity).equals(Arrays.asList("Sports", "Travel")));
        // At least one new getState request shows that opening the screen synced with the server.
        assertTrue(count(server, stateRequest) > asked);
        // Both sections fit on a single page.
        assertEquals(1, activity.pager.getPages().size());

        // Synced a moment ago: a resume does not ask the server again.
        asked = count(server, stateRequest);
        // onPause and onResume are called directly, right after the sync, and the request count
        // must not rise.
        activity.onPause();
        activity.onResume();
        StandInServer.idleUntil("the resume", () -> true);
        assertEquals(asked, count(server, stateRequest));
    }

    @Test
    public void choosingTheContentsScreenInSettingsOpensItWithItsTilesSideBySide() throws Exception {
        FlapServer server = StandInServer.start();
        // Edsger follows six topics: two rows of tiles.
        FlipboardManager.instance.switchUser(new User(String.valueOf(server.uid("edsger"))));
        // home_mode is removed, so the run starts from the default home, which the switch must
        // change.
        FlipboardManager.getPreferences().edit().putBoolean("first_launch_done", true).remove("home_mode").commit();
        idleUntil("edsger's sections", () -> FlipboardManager.instance.getUser().getSections().size() == 6);
        ViewGroup settings = (ViewGroup) Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(android.R.id.content);
        SwitchCompat contents = null;
        // Looks among the touchable views of the first content child for the switch labelled
        // settings_home_mode_contents.
        for (View row : ((ViewGroup) settings.getChildAt(0)).getTouchables()) {
            if (row instanceof SwitchCompat && ((SwitchCompat) row).getText().toString().equals(row.getResources().getString(R.string.settings_home_mode_contents))) {
                contents = (SwitchCompat) row;
            }
        }
        // The switch starts off; one click turns it on, and the next launcher launch reads the new
        // mode.
        assertFalse(contents.isChecked());
        contents.performClick();
        Intent home = LaunchTest.launch(LaunchTest.launcherTap());
        assertEquals(TOCActivity.class.getName(), home.getComponent().getClassName());

        TOCActivity activity = Robolectric.buildActivity(TOCActivity.class, home).setup().visible().get();
        idleUntil("the tiles", () -> tiles(activity).equals(Arrays.asList("Technology", "Science", "Food", "Sports", "Travel", "Film")));
        TOCPage page = activity.pager.getPages().get(0);
        // Layout must be finished, with a nonzero width and no pending request, before tile
        // positions are measured.
        idleUntil("the laid-out page", () -> page.getWidth() > 0 && !page.isLayoutRequested());
        // Two rows of three tiles, each a third of the page at most, its title shown within it.
        for (int i = 0; i < 6; i++) {
            View tile = page.getChildAt(i);
            View title = tile.findViewById(R.id.title_text_view);
            // Tiles 0 to 2 share tile 0's top and tiles 3 to 5 share tile 3's top, giving two rows
            // of three.
            assertEquals(page.getChildAt(i < 3 ? 0 : 3).getTop(), tile.getTop());
            assertTrue(tile.getWidth() > 0 && tile.getWidth() <= page.getWidth() / 3);
            // Each tile after a row's first starts at or right of its left neighbour's right edge,
            // so tiles in a row do not overlap.
            assertTrue(i % 3 == 0 || tile.getLeft() >= page.getChildAt(i - 1).getRight());
            assertTrue(tile.getBottom() <= page.getHeight());
            int[] titleAt = new int[2];
            int[] tileAt = new int[2];
            title.getLocationInWindow(titleAt);
            tile.getLocationInWindow(tileAt);
            // Window locations are compared because the title's own top is relative to its parent;
            // its bottom must not pass the tile's bottom.
            assertTrue(title.getWidth() > 0 && titleAt[1] + title.getHeight() <= tileAt[1] + tile.getHeight());
        }
        AccountLoginTest.screenshot(activity, "toc-tablet");
    }
}
