package flipboard.gui.section;

import static flipboard.gui.section.ItemMenuTest.find;
import static flipboard.gui.section.ItemMenuTest.open;
import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.nispok.snackbar.SnackbarManager;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.SectionActivity;
import flipboard.app.R;
import flipboard.create_magazine.CreateCustomMagazineActivity;
import flipboard.gui.board.ContentPage;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.board.HomeCarouselTest;
import flipboard.service.ConfigSettingStore;
import flipboard.service.FlipboardManager;
import flipboard.service.LoginFor;
import flipboard.service.Section;
import flipboard.service.StandInServer;
import server.FlapServer;

/** Jobs 3 and 4: a magazine's contributors screen (list, filter, open, remove; a new magazine's, and its invite) and a user's follow lists and likes, from the server. */
@RunWith(RobolectricTestRunner.class)
public class UserListTest {
    /**
     * The magazine whose contributors screen the first test drives.
     */
    private static final String CIRCLE = "auth/flipboard/magazine%2F5002";

    private static void tapRow(View root, String text) {
        // Same climb as InviteTest's tapRow, but inside a given root; the matched text sits in a
        // row whose clickable ancestor is higher up.
        View row = find(root, text);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
    }

    private static void layout(View list) {
        // The list is measured and laid out at 1080 by 4000 pixels so it creates child views for
        // its rows; without this, find would see no rows to tap.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    @Test
    public void theContributorsScreenListsFiltersAndRemovesContributors() {
        FlapServer server = StandInServer.shared();
        // The controller is kept so the screen can be paused later, which is what sends the
        // removal to the server.
        ActivityController<GenericFragmentActivity> controller = openContributors();
        GenericFragmentActivity screen = controller.get();
        ListView list = (ListView) screen.findViewById(R.id.contributors_list_view);
        // The owner's header and row, the members' header, then the 7 contributors.
        assertEquals(10, list.getAdapter().getCount());

        // Ten rows bring the search; it narrows the list to the names holding the query.
        Toolbar[] bar = new Toolbar[1];
        // The toolbar is found through the list's parent, and the test polls until the search item
        // has been added to its menu.
        idleUntil("the search", () -> (bar[0] = (Toolbar) ((View) list.getParent()).findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search) != null);
        ((SearchView) bar[0].getMenu().findItem(R.id.menu_search).getActionView()).setQuery("ar", false);
        // The query "ar" must leave exactly two rows, so the filter keeps names that contain the
        // query.
        idleUntil("the filtered list", () -> list.getAdapter().getCount() == 2);
        ((SearchView) bar[0].getMenu().findItem(R.id.menu_search).getActionView()).setQuery("", false);
        // Clearing the query must bring back all ten rows: the owner's header and row, the
        // members' header and seven contributors.
        idleUntil("the whole list", () -> list.getAdapter().getCount() == 10);

        // A tap on a row opens the contributor's profile.
        layout(list);
        tapRow(list, "Barbara Liskov");
        assertEquals("flipboard/user%2F" + server.uid("barbara"), shadowOf(screen).getNextStartedActivity().getStringExtra("sid"));

        // A long press on Alan offers his removal; confirmed, he leaves the list, and the server once the screen is left.
        View alan = find(list, "Alan Turing");
        while (alan.getParent() != list) alan = (View) alan.getParent();
        // The long press is sent to the row directly under the list, found by the loop above, and
        // must be consumed.
        assertTrue(alan.performLongClick());
        idleUntil("the remove snackbar", () -> SnackbarManager.getCurrentSnackbar() != null);
        // Tapping the snackbar's action button confirms the removal.
        SnackbarManager.getCurrentSnackbar().findViewById(com.nispok.snackbar.R.id.sb__action).performClick();
        idleUntil("Alan gone from the list", () -> list.getAdapter().getCount() == 9);
        // The removal is local at first, so the server still lists the contributor until the
        // screen is left.
        assertTrue(server.contributors(CIRCLE).contains(String.valueOf(server.uid("alan"))));
        // Pausing the screen is what sends the removal, so the test then waits for the server's
        // list to drop the contributor.
        controller.pause();
        idleUntil("Alan gone from the server", () -> !server.contributors(CIRCLE).contains(String.valueOf(server.uid("alan"))));
        // Six of the seven contributors remain on the server.
        assertEquals(6, server.contributors(CIRCLE).size());
    }

    @Test
    public void aNewEmptyMagazinesContributorsOpenAndItsInviteEmailsTheMagazinesLink() {
        FlapServer server = StandInServer.shared();
        LoginFor.user("katherine", "katherine-pass");
        HomeCarouselActivity home = profileHome();
        idleUntil("the usage url", () -> server.usageUrl().equals(ConfigSettingStore.getSetting().UsageV2Host));

        // A magazine made from the profile's create button; the sheet shown after it leads to its contributors.
        home.homeCarouselPagerAdapter.getHeaderPage().findViewById(R.id.magazine_grid_floating_action_button).performClick();
        tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), home.getString(R.string.make_a_magazine_for_collecting_title));
        // The create screen was started for a result, so the test builds it from the recorded
        // intent and later hands the result back itself.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        CreateCustomMagazineActivity create = Robolectric.buildActivity(CreateCustomMagazineActivity.class, started.intent).setup().get();
        // The fields are read by position: child 0 is the title field and child 3 the create
        // button, so a change in layout order breaks these lines.
        LinearLayout fields = (LinearLayout) ((ViewGroup) create.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText("Pottery Notes");
        fields.getChildAt(3).performClick();
        idleUntil("the new magazine", create::isFinishing);
        // The create screen's result is delivered to the home by hand; the sheets tapped next are
        // then read from the latest dialog.
        shadowOf(home).receiveResult(started.intent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), home.getString(R.string.magazine_menu_edit_contributors));
        tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), home.getString(R.string.manage_people_title));
        GenericFragmentActivity screen = Robolectric.buildActivity(GenericFragmentActivity.class, shadowOf(home).getNextStartedActivity()).setup().visible().get();
        ListView list = (ListView) screen.findViewById(R.id.contributors_list_view);
        // The owner's header and row, and the members' header over no one.
        idleUntil("the owner", () -> list.getAdapter().getCount() == 3);

        Toolbar bar = (Toolbar) ((View) list.getParent()).findViewById(R.id.toolbar);
        idleUntil("the invite", () -> bar.getMenu().findItem(R.id.menu_invite_contributors) != null);
        bar.getMenu().performIdentifierAction(R.id.menu_invite_contributors, 0);
        Intent[] chooser = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so any non-chooser intents are
        // skipped until the chooser arrives.
        idleUntil("the email", () -> (chooser[0] = shadowOf(screen).getNextStartedActivity()) != null && Intent.ACTION_CHOOSER.equals(chooser[0].getAction()));
        Intent email = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        String text = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        Matcher link = Pattern.compile("https://short-link\\.example/\\S+").matcher(text);
        // The full text is the failure message, so a missing title or link shows the email body.
        assertTrue(text, text.contains("Pottery Notes") && link.find());
        // The invite's usage event names the link.
        idleUntil("the invite's usage", () -> server.usageBatches().stream().flatMap(List::stream)
                .anyMatch(e -> link.group().equals(((Map<?, ?>) ((Map<?, ?>) e).get("event_data")).get("url"))));
    }

    @Test
    public void aSecondTapOnCreateWhileTheFirstIsSentMakesOneMagazine() {
        FlapServer server = StandInServer.shared();
        long uid = Long.parseLong(LoginFor.user("katherine", "katherine-pass").uid);
        CreateCustomMagazineActivity create = Robolectric.buildActivity(CreateCustomMagazineActivity.class).setup().get();
        LinearLayout fields = (LinearLayout) ((ViewGroup) create.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText("Tea Notes");
        // The request goes out once both taps are in, as on a slow network.
        StandInServer.withIoHeldBack(() -> {
            fields.getChildAt(3).performClick();
            fields.getChildAt(3).performClick();
        });
        idleUntil("the new magazine", create::isFinishing);
        // Exactly one magazine with the title exists, so the second tap created nothing.
        assertEquals(1, server.magazines(uid).stream().filter(m -> "Tea Notes".equals(m.get("title"))).count());
    }

    /** Katherine's magazine's contributors screen, from its menu, the magazine opened (as from search) and the home's state fetch come first. */
    private static ActivityController<GenericFragmentActivity> openContributors() {
        LoginFor.user("katherine", "katherine-pass");
        SectionActivity owner = open(CIRCLE);
        // The user's state is fetched after the magazine is open and before its menu is used.
        LoginFor.fetchState(FlipboardManager.instance.getUser());
        Toolbar[] toolbar = new Toolbar[1];
        idleUntil("the magazine's menu", () -> (toolbar[0] = (Toolbar) owner.findViewById(R.id.section_header_toolbar)) != null
                && toolbar[0].getMenu().findItem(R.id.section_edit_magazine) != null && toolbar[0].getMenu().findItem(R.id.section_edit_magazine).isVisible());
        toolbar[0].getMenu().performIdentifierAction(R.id.section_edit_magazine, 0);
        tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), owner.getString(R.string.action_sheet_edit_section_format, "Katherine's Circle"));
        tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), owner.getString(R.string.magazine_menu_edit_contributors));
        tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), owner.getString(R.string.manage_people_title));
        // Returns the visible controller rather than the activity, so the caller can pause the
        // screen.
        return Robolectric.buildActivity(GenericFragmentActivity.class, shadowOf(owner).getNextStartedActivity()).setup().visible();
    }

    @Test
    public void theProfileOpensFollowersAndFollowingAndItsLikesAndAFollowFromTheListIsStored() throws Exception {
        FlapServer server = StandInServer.shared();
        String katherine = LoginFor.user("katherine", "katherine-pass").uid;
        // The like is posted straight to the server over HTTP before the home opens, so the Likes
        // section has an item to show.
        new java.net.URL(server.url() + "/v1/social/like/" + katherine + "?oid=sport-01").openStream().close();
        HomeCarouselActivity home = profileHome();
        // The profile's metric bar counts her one follow.
        idleUntil("her follow counted", () -> HomeCarouselTest.metric(home, 3).startsWith("1\n"));

        // The profile's followers line opens a sheet; its rows open the lists.
        tapRow(home.homeCarouselPagerAdapter.getHeaderPage().findViewById(R.id.profile_page_header), home.getString(R.string.followers_title));
        // The followers line opened a sheet; its following row starts the list screen, recorded on
        // the home's shadow.
        tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), home.getString(R.string.following_title));
        GenericFragmentActivity following = Robolectric.buildActivity(GenericFragmentActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().visible().get();
        RecyclerView followingList = (RecyclerView) following.findViewById(R.id.user_list_view);
        // Exactly one followed user, fetched asynchronously, before layout makes the row findable.
        idleUntil("whom Katherine follows", () -> followingList.getAdapter().getItemCount() == 1);
        layout(followingList);
        assertTrue(find(followingList, "Edsger Dijkstra") != null);

        // The sheet is still the latest dialog, so its followers row is tapped without reopening
        // it.
        tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), home.getString(R.string.followers_title));
        GenericFragmentActivity followers = Robolectric.buildActivity(GenericFragmentActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().visible().get();
        RecyclerView followersList = (RecyclerView) followers.findViewById(R.id.user_list_view);
        idleUntil("Katherine's followers", () -> followersList.getAdapter().getItemCount() == 1);
        layout(followersList);
        View charles = find(followersList, "Charles Babbage");
        while (charles.getParent() != followersList) charles = (View) charles.getParent();

        // Following Charles back from his row reaches the server's follows.
        String profile = "flipboard/user%2F" + server.uid("charles");
        // The profile is not followed before the tap, so the later state check proves the tap
        // stored it.
        assertFalse(server.userState(Long.parseLong(katherine)).contains(profile));
        charles.findViewById(R.id.follow_button_internal).performClick();
        idleUntil("the follow stored", () -> server.userState(Long.parseLong(katherine)).contains(profile));
        // After the follow, the metric starts with 2.
        idleUntil("the follow counted", () -> HomeCarouselTest.metric(home, 3).startsWith("2\n"));

        // Her Likes, held for her without being a follow, still open from the profile after the state fetch.
        assertFalse(server.userState(Long.parseLong(katherine)).contains("curator%2Flikes"));
        // The test keeps this Section object to check later that the likes screen shows the same
        // instance.
        Section likes = FlipboardManager.instance.getUser().getSection(Section.LIKES_ID);
        idleUntil("the likes' cover", () -> likes.tocItem != null);
        // State is fetched again after the likes' cover loads, and opening Likes must still work
        // after it.
        LoginFor.fetchState(FlipboardManager.instance.getUser());
        // The header's flipper child at the Likes index opens the likes screen.
        home.homeCarouselPagerAdapter.getHeaderPage().getViewFlipper().getChildAt(ContentPage.LIKES.getIndex()).performClick();
        SectionActivity likesScreen = Robolectric.buildActivity(SectionActivity.class, shadowOf(home).getNextStartedActivity()).setup().visible().get();
        // assertSame requires the very object held by the user, not an equal copy.
        assertSame(likes, likesScreen.sectionFragment.sectionView.section);
        idleUntil("the liked item", () -> find(likesScreen.getWindow().getDecorView(), "An underdog takes the cup") != null);
    }

    /** The signed-in user's home, with its profile page. */
    private static HomeCarouselActivity profileHome() {
        // commit() writes the preferences synchronously before the activity is built, so its setup
        // reads them.
        FlipboardManager.getPreferences().edit().putBoolean("first_launch_done", true)
                .putInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 3).commit();
        HomeCarouselActivity home = Robolectric.buildActivity(HomeCarouselActivity.class,
                HomeCarouselActivity.createIntent(RuntimeEnvironment.getApplication(), "startup", null)).setup().get();
        // The profile header page is created asynchronously, so callers get the home only once it
        // exists.
        idleUntil("the profile page", () -> home.homeCarouselPagerAdapter.getHeaderPage() != null);
        return home;
    }
}
