package flipboard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import flipboard.activities.GenericFragmentActivity;

import server.FlapServer;

/** Job 9: links opened through FlipboardUrlHandler: a section, sign-up, a search, and an unknown link. */
@RunWith(RobolectricTestRunner.class)
public class UrlHandlerTest {

    /** Opens the link as the system does for a VIEW intent; the handler finishes in onCreate. */
    private static Intent open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(RuntimeEnvironment.getApplication(), FlipboardUrlHandler.class);
        FlipboardUrlHandler handler = Robolectric.buildActivity(FlipboardUrlHandler.class, view).create().get();
        assertTrue(handler.isFinishing());
        return shadowOf(handler).getNextStartedActivity();
    }

    @Test
    public void aSectionLinkOpensThatSectionWhichTheNextStateFetchDoesNotKeep() {
        StandInServer.start();
        User user = LoginFor.user("ada", "lovelace42");
        FlipboardManager.getPreferences().edit().putBoolean("first_launch_done", true).commit();
        Intent section = open("flipboard://showsection/flipboard/topic%252Fsports?title=Sports");
        assertEquals("flipboard.activities.SectionActivity", section.getComponent().getClassName());
        assertEquals("flipboard/topic%2Fsports", section.getStringExtra("sid"));
        assertEquals("Sports", user.getSectionById("flipboard/topic%2Fsports").getTitle());

        // Opened, not followed: the home's next state fetch leaves the user the follows the server holds.
        AtomicBoolean fetched = new AtomicBoolean();
        user.tocUpdates.events().subscribe(u -> fetched.set(true));
        user.refresh(true);
        StandInServer.idleUntil("the state fetch", fetched::get);
        assertEquals(List.of("flipboard/topic%2Ftechnology", "flipboard/topic%2Fscience", "flipboard/topic%2Ffood"),
                user.getSections().stream().map(Section::getRemoteId).collect(Collectors.toList()));
    }

    @Test
    public void showSignupOpensSignUpOrTheLoginScreenAndAnUnknownLinkTheLaunch() {
        StandInServer.start();
        FlipboardManager.getPreferences().edit().putBoolean("first_launch_done", false).commit();
        assertEquals("flipboard.activities.FirstLaunchCategoryPickerActivity", open("flipboard://showsignup").getComponent().getClassName());

        FlipboardManager.getPreferences().edit().putBoolean("first_launch_done", true).commit();
        LoginFor.user("ada", "lovelace42");
        Intent login = open("flipboard://showsignup");
        assertEquals("flipboard.activities.AccountLoginActivity", login.getComponent().getClassName());
        assertFalse(login.getBooleanExtra("extra_sign_in", true));

        assertEquals("flipboard.gui.board.HomeCarouselActivity", open("flipboard://nosuchthing").getComponent().getClassName());
    }

    @Test
    public void aSearchLinkOpensExploreSearchingForItsTerm() {
        StandInServer.start();
        FlipboardManager.getPreferences().edit().putBoolean("first_launch_done", true).commit();
        Intent explore = open("flipboard://showsearch?term=travel");
        assertEquals("flipboard.activities.GenericFragmentActivity", explore.getComponent().getClassName());
        Activity host = Robolectric.buildActivity(GenericFragmentActivity.class, explore).setup().get();
        Intent search = shadowOf(host).getNextStartedActivity();
        assertEquals("flipboard.gui.discovery.SearchActivity", search.getComponent().getClassName());
        assertEquals("travel", search.getStringExtra("search_text"));
    }
}
