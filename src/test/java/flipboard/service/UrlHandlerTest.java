package flipboard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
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
import java.util.stream.Collectors;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.app.R;
import flipboard.gui.FollowButton;

import server.FlapServer;

/** Links opened through FlipboardUrlHandler: a section (held, not followed), sign-up, a search, and an unknown link. */
@RunWith(RobolectricTestRunner.class)
public class UrlHandlerTest {

    /** Opens the link as the system does for a VIEW intent; the handler finishes in onCreate. */
    private static Intent open(String link) {
        // setClass makes the intent explicit for the handler, and the data URI carries the link
        // the handler reads.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(RuntimeEnvironment.getApplication(), FlipboardUrlHandler.class);
        FlipboardUrlHandler handler = Robolectric.buildActivity(FlipboardUrlHandler.class, view).create().get();
        // The handler routes the link and finishes inside onCreate, so the activity it starts is
        // already recorded when create() returns.
        assertTrue(handler.isFinishing());
        return shadowOf(handler).getNextStartedActivity();
    }

    @Test
    public void aSectionLinkOpensThatSectionWhichStaysTheUsersWithoutBeingFollowed() {
        FlapServer server = StandInServer.shared();
        User user = LoginFor.user("ada", "lovelace42");
        // With first launch done the link goes to the section; the showsignup test shows the other
        // value leading to the category picker.
        FlipboardManager.getPreferences().edit().putBoolean("first_launch_done", true).commit();
        Intent section = open("flipboard://showsection/flipboard/topic%252Fsports?title=Sports");
        assertEquals("flipboard.activities.SectionActivity", section.getComponent().getClassName());
        // The path segment is encoded twice: %252F decodes once to %2F, which gives the section id
        // that the user and the server use.
        assertEquals("flipboard/topic%2Fsports", section.getStringExtra("sid"));
        // Opening the link has registered the section with the user, titled from the title query
        // parameter.
        Section sports = user.getSectionById("flipboard/topic%2Fsports");
        assertEquals("Sports", sports.getTitle());

        // A follow of another section then: only the follow goes to the server; the opened section's button reads Follow.
        FlipboardActivity activity = Robolectric.buildActivity(FlipboardActivity.class).create().get();
        FollowButton travel = new FollowButton(activity);
        activity.setContentView(travel);
        travel.setSection(new Section("flipboard/topic%2Ftravel", "topic", "Travel", "flipboard", null, false));
        travel.findViewById(R.id.follow_button_internal).performClick();
        // The follow goes over the network, so the main looper runs until the server's state for
        // ada names the travel topic.
        StandInServer.idleUntil("the follow at the server", () -> server.userState(server.uid("ada")).contains("topic%2Ftravel"));
        assertFalse(server.userState(server.uid("ada")).contains("topic%2Fsports"));
        FollowButton opened = new FollowButton(activity);
        opened.setSection(sports);
        // Child 0 of the button's flipper is the state that reads Follow, so the opened sports
        // section counts as not followed.
        assertEquals(0, FollowButton.Companion.getFlipper(opened).getDisplayedChild());

        // The home's next state fetch: the user's follows are the server's, and the opened section is still found.
        LoginFor.fetchState(user);
        List<String> follows = List.of("flipboard/topic%2Ftechnology", "flipboard/topic%2Fscience", "flipboard/topic%2Ffood", "flipboard/topic%2Ftravel");
        // After the fetch, the user's sections are exactly the server's four follows in that
        // order, and sports is not among them.
        StandInServer.idleUntil("the follows", () -> follows.equals(user.getSections().stream().map(Section::getRemoteId).collect(Collectors.toList())));
        // assertSame requires the very object opened earlier to still come back by id, so the
        // opened section survives the replacement of the follow list.
        assertSame(sports, user.getSectionById("flipboard/topic%2Fsports"));
    }

    @Test
    public void showSignupOpensSignUpOrTheLoginScreenAndAnUnknownLinkTheLaunch() {
        StandInServer.shared();
        FlipboardManager.getPreferences().edit().putBoolean("first_launch_done", false).commit();
        // Without first launch done, the sign-up link leads to the category picker.
        assertEquals("flipboard.activities.FirstLaunchCategoryPickerActivity", open("flipboard://showsignup").getComponent().getClassName());

        FlipboardManager.getPreferences().edit().putBoolean("first_launch_done", true).commit();
        LoginFor.user("ada", "lovelace42");
        Intent login = open("flipboard://showsignup");
        assertEquals("flipboard.activities.AccountLoginActivity", login.getComponent().getClassName());
        // The default of true makes this pass only if the handler put false in the sign-in extra
        // explicitly.
        assertFalse(login.getBooleanExtra("extra_sign_in", true));

        // A link with a host the handler does not know falls back to the home carousel.
        assertEquals("flipboard.gui.board.HomeCarouselActivity", open("flipboard://nosuchthing").getComponent().getClassName());
    }

    @Test
    public void anOpenUrlOrStoryLinkWithoutItsTargetOpensTheLaunch() {
        StandInServer.shared();
        FlipboardManager.getPreferences().edit().putBoolean("first_launch_done", true).commit();
        // Neither the bare openurl link nor the storyitem link in the sstream scheme carries a
        // target the handler can open, so both fall back to the home carousel.
        assertEquals("flipboard.gui.board.HomeCarouselActivity", open("flipboard://openurl").getComponent().getClassName());
        assertEquals("flipboard.gui.board.HomeCarouselActivity", open("sstream://storyitem/item-1").getComponent().getClassName());
    }

    @Test
    public void aSearchLinkOpensExploreSearchingForItsTerm() {
        StandInServer.shared();
        FlipboardManager.getPreferences().edit().putBoolean("first_launch_done", true).commit();
        Intent explore = open("flipboard://showsearch?term=travel");
        assertEquals("flipboard.activities.GenericFragmentActivity", explore.getComponent().getClassName());
        // setup() takes the host through create, start and resume, and during these it starts the
        // search screen with the link's term.
        Activity host = Robolectric.buildActivity(GenericFragmentActivity.class, explore).setup().get();
        Intent search = shadowOf(host).getNextStartedActivity();
        assertEquals("flipboard.gui.discovery.SearchActivity", search.getComponent().getClassName());
        assertEquals("travel", search.getStringExtra("search_text"));
    }
}
