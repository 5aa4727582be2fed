package flipboard.activities;

import static flipboard.service.StandInServer.count;
import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import flipboard.gui.toc.TOCPage;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.StandInServer;
import flipboard.service.User;
import server.FlapServer;

/** Job 3: the tablet contents screen shows the user's sections as tiles on pages, synced when due. */
@RunWith(RobolectricTestRunner.class)
public class TOCActivityTest {

    private static List<String> tiles(TOCActivity activity) {
        List<String> titles = new ArrayList<>();
        for (TOCPage page : activity.pager.getPages()) {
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
        String stateRequest = "GET /v1/social/getState/" + uid + " -> 200";
        long asked = count(server, stateRequest);

        TOCActivity activity = Robolectric.buildActivity(TOCActivity.class).setup().get();
        idleUntil("the synced tiles", () -> tiles(activity).equals(Arrays.asList("Sports", "Travel")));
        assertTrue(count(server, stateRequest) > asked);
        assertEquals(1, activity.pager.getPages().size());

        // Synced a moment ago: a resume does not ask the server again.
        asked = count(server, stateRequest);
        activity.onPause();
        activity.onResume();
        StandInServer.idleUntil("the resume", () -> true);
        assertEquals(asked, count(server, stateRequest));
    }
}
