package flipboard.sstream;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.StandInServer;
import flipboard.service.User;
import server.FlapServer;

/** The stream app's broadcast with an OAuth token makes the token's user and the categories it names the app's. */
@RunWith(RobolectricTestRunner.class)
public class SstreamBroadcastReceiverTest {
    @Test
    public void theTokensUserAndCategoriesBecomeTheAppsUserAndSections() {
        FlapServer server = StandInServer.shared();
        FlipboardManager.instance.logOut(null); // an install with no user yet, whichever test ran before
        // The first-launch choices, as the first launch has them.
        FlipboardManager.instance.getService("firstLaunchFeedDirect.json").fetchRemote(false);
        StandInServer.idleUntil("the first-launch config", () -> FlipboardManager.getFirstLaunchConfig() != null);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("sstream.app.broadcast.SYNC_USER")
                .putExtra("oauth_token", "at-1003-stream")
                .putExtra("sync_categories", true)
                .putStringArrayListExtra("news_stream_categories", new ArrayList<>(Arrays.asList("Science", "SPORTS", "Opera"))));
        String uid = String.valueOf(server.uid("sam"));
        User user = FlipboardManager.instance.getUser();
        // The down sync has brought the user's state (revision 1 at the server) and the categories are added.
        StandInServer.idleUntil("the token's user and its down sync", () -> uid.equals(FlipboardManager.getPreferences().getString("uid", null))
                && user.userState().getRevision() == 1 && user.getSections().size() >= 3);
        assertEquals(uid, user.getUserId());
        assertEquals("tuuid-sam-0003", FlipboardManager.getTuuid());
        assertEquals("udid-sam-0003", FlipboardManager.getUdid());

        // The two categories that the first-launch choices hold, topped up to three with the first other choice.
        List<String> ids = user.getSections().stream().map(Section::getRemoteId).collect(Collectors.toList());
        assertEquals(Arrays.asList("flipboard/topic%2Fscience", "flipboard/topic%2Fsports", "flipboard/topic%2Ftechnology"), ids);
    }

    @Test
    public void aUserWithSectionsAtTheServerGetsThemTheCategoriesAndOneAccountSection() {
        FlapServer server = StandInServer.shared();
        FlipboardManager.instance.logOut(null); // an install with no user yet, whichever test ran before
        FlipboardManager.instance.getService("firstLaunchFeedDirect.json").fetchRemote(false);
        StandInServer.idleUntil("the first-launch config", () -> FlipboardManager.getFirstLaunchConfig() != null);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("sstream.app.broadcast.SYNC_USER")
                .putExtra("oauth_token", "at-1001-seed")
                .putExtra("logged_in_to_service", "flipboard")
                .putExtra("sync_categories", true)
                .putStringArrayListExtra("news_stream_categories", new ArrayList<>(Arrays.asList("Travel", "Science"))));
        User user = FlipboardManager.instance.getUser();
        StandInServer.idleUntil("the down sync and the account's section", () -> user.isStateLoaded() && user.getSection("flipboard") != null);
        // Later syncs (each heard by the receiver's observer, which looks the account up again) add nothing more.
        user.sync();
        user.sync();
        long end = System.currentTimeMillis() + 1000;
        StandInServer.idleUntil("the later syncs' lookups", () -> System.currentTimeMillis() > end);
        // The user's sections at the server, then the category the server lacks, then the account's section.
        List<String> ids = user.getSections().stream().map(Section::getRemoteId).collect(Collectors.toList());
        assertEquals(Arrays.asList("flipboard/topic%2Ftechnology", "flipboard/topic%2Fscience", "flipboard/topic%2Ffood",
                "flipboard/topic%2Ftravel", "flipboard"), ids);
    }
}
