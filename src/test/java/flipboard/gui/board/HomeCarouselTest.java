package flipboard.gui.board;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import com.google.android.gms.auth.api.signin.SignInActivity;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.ServiceListActivity;
import flipboard.activities.SettingsActivity;
import flipboard.gui.section.SectionGroup;
import flipboard.gui.section.SectionView;

import flipboard.gui.notifications.NotificationSubTabsFragment;
import flipboard.io.MessageBus;
import flipboard.service.FlipboardManager;
import flipboard.service.LoginFor;
import flipboard.service.Section;
import flipboard.service.StandInServer;
import flipboard.service.User;
import server.FlapServer;

/** The home carousel's pages come from the server; its header opens notifications (and Explore: ExploreTest). */
@RunWith(RobolectricTestRunner.class)
public class HomeCarouselTest {

    /**
     * Any uid other than Grace's signs in Ada, so only those two users can be opened here.
     */
    public static HomeCarouselActivity openHome(FlapServer server, long uid, HomeCarouselActivity.NavigationTarget target) {
        User current = FlipboardManager.instance.getUser();
        if (!current.isLoggedIn() || !current.uid.equals(String.valueOf(uid))) {
            if (uid == server.uid("grace")) {
                LoginFor.user("grace", "hopper1906");
            } else {
                LoginFor.user("ada", "lovelace42");
            }
        }
        // A section target is looked for in the favorites last loaded, so the signed-in user's must be loaded first.
        idleUntil("the user's favorites loaded", () -> MessageBus.INSTANCE.currentPages() != null && MessageBus.INSTANCE.currentPages().stream()
                .map(section -> section.tocSection.getRemoteid()).collect(Collectors.toList()).equals(server.favorites(uid)));
        // Both preferences are written with commit, so they are stored before the activity below
        // is built.
        FlipboardManager.getPreferences().edit().putBoolean("first_launch_done", true)
                .putInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 3).commit();
        HomeCarouselActivity activity = Robolectric.buildActivity(HomeCarouselActivity.class,
                HomeCarouselActivity.createIntent(RuntimeEnvironment.getApplication(), "startup", target)).setup().get();
        // The pages are the profile, cover stories, one per favorite and the find-passion page,
        // e.g. two favorites give 2 + 3 = 5.
        idleUntil("the favorites", () -> activity.homeCarouselPagerAdapter.getCount() == server.favorites(uid).size() + 3);
        return activity;
    }

    @Test
    public void pagesAreTheProfileCoverStoriesAndEachFavorite() {
        FlapServer server = StandInServer.shared();
        long uid = server.uid("ada");
        HomeCarouselActivity activity = openHome(server, uid, null);
        HomeCarouselAdapter adapter = activity.homeCarouselPagerAdapter;

        List<CarouselPage> pages = adapter.getPages();
        assertTrue(pages.get(0) instanceof CarouselPage.ProfilePage);
        assertEquals(Section.COVER_STORIES_ID, adapter.getSectionAt(1).tocSection.getRemoteid());
        List<String> favorites = new ArrayList<>();
        // Index 0 is the profile, 1 is cover stories and the last index is find passion, so
        // indexes 2 to size - 2 hold the favorites in the server's order.
        for (int i = 2; i < pages.size() - 1; i++) {
            favorites.add(adapter.getSectionAt(i).tocSection.getRemoteid());
        }
        assertEquals(server.favorites(uid), favorites);
        assertTrue(pages.get(pages.size() - 1) instanceof CarouselPage.FindPassion);
        // The home opens on cover stories at page 1, not on the profile page at 0.
        idleUntil("the cover stories page", () -> activity.getViewPager().getCurrentItem() == 1);

        activity.getHeaderView().getNotificationsButton().performClick();
        idleUntil("the notifications sheet", () -> activity.getBottomSheetLayout().isSheetShowing());
        // The notifications button opens a bottom sheet whose first fragment holds the
        // notification sub-tabs.
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof NotificationSubTabsFragment);
    }

    @Test
    public void aSectionTargetOpensThatFavoriteAndBackReturnsToCoverStories() {
        FlapServer server = StandInServer.shared();
        long uid = server.uid("ada");
        // The second favorite sits at page 1 + 2 = 3, which the wait below checks.
        String science = server.favorites(uid).get(1);
        HomeCarouselActivity activity = openHome(server, uid, new HomeCarouselActivity.NavigationTarget.SectionTarget(science));
        idleUntil("the targeted favorite", () -> activity.getViewPager().getCurrentItem() == 3);

        // Back from a favorite returns to cover stories, and back from cover stories finishes the
        // activity.
        activity.onBackPressed();
        assertEquals(1, activity.getViewPager().getCurrentItem());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFavoriteAddedLaterBecomesAPage() {
        FlapServer server = StandInServer.shared();
        long uid = server.uid("ada");
        HomeCarouselActivity activity = openHome(server, uid, null);
        MessageBus.INSTANCE.addFavorite2(new Section("flipboard/topic%2Ffood", "topic", "Food", "flipboard", null, false), "test").toBlocking().first();
        // The counts assume Ada holds two favorites: 2 + 3 = 5 pages, and 6 with the new one. The
        // new page lands at index 4, after the other two favorites and before find passion.
        idleUntil("the new page", () -> activity.homeCarouselPagerAdapter.getCount() == 5 + 1);
        assertEquals("flipboard/topic%2Ffood", activity.homeCarouselPagerAdapter.getSectionAt(4).tocSection.getRemoteid());
    }

    @Test
    public void withoutAnAccountNotificationsOpenFromAnIntentNamingASubtab() {
        StandInServer.shared();
        FlipboardManager.instance.logOut(null);
        FlipboardManager.getPreferences().edit().putBoolean("first_launch_done", true)
                .putInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 3).commit();
        // Nobody signs in here. The intent names the notifications target and sub-tab 1, and the
        // sheet opens with no tap.
        HomeCarouselActivity activity = Robolectric.buildActivity(HomeCarouselActivity.class, HomeCarouselActivity.createIntent(RuntimeEnvironment.getApplication(),
                "startup", new HomeCarouselActivity.NavigationTarget.NotificationsTarget()).putExtra("extra_notification_subtab", 1)).setup().get();
        idleUntil("the notifications sheet", () -> activity.getBottomSheetLayout().isSheetShowing());
        // Without an account the sheet asks for one.
        assertNotNull(activity.findViewById(flipboard.app.R.id.login_button));
    }

    /** Runs the main looper for the given time. */
    static void idleFor(long millis) {
        // The deadline is wall-clock time, e.g. idleFor(2000) keeps idling until more than 2000 ms
        // have passed since the call.
        long end = System.currentTimeMillis() + millis;
        idleUntil(millis + " ms", () -> System.currentTimeMillis() > end);
    }

    @Test
    public void eachFavoritesPageShowsItsItemsWhenItBecomesCurrent() {
        FlapServer server = StandInServer.shared();
        long uid = server.uid("ada");
        HomeCarouselActivity activity = openHome(server, uid, null);
        HomeCarouselAdapter adapter = activity.homeCarouselPagerAdapter;
        // i runs from 1 to count - 2, which covers cover stories and each favorite but not the
        // profile or find-passion pages.
        for (int i = 1; i < adapter.getCount() - 1; i++) {
            // Switching without smooth scroll makes the page current at once, and the wait below
            // expects its SectionView to appear after that.
            activity.getViewPager().setCurrentItem(i, false);
            CarouselPage.SectionCarouselPage page = (CarouselPage.SectionCarouselPage) adapter.getPages().get(i);
            // A page counts as loaded once its adapter holds a REGULAR group; its section must
            // then hold items.
            idleUntil("the items of " + page.getSection().getRemoteId(), () -> page.getSectionView() != null
                    && page.getSectionView().getAdapter().getGroups().stream().anyMatch(g -> g.pageType == SectionGroup.PageType.REGULAR));
            assertTrue(page.getSection().items.size() > 0);
        }
    }

    @Test
    public void afterASignOutAndAnotherSignInCoverStoriesShowTheNewUsersStories() {
        FlapServer server = StandInServer.shared();
        HomeCarouselActivity home = openHome(server, server.uid("ada"), null);
        idleUntil("ada's cover stories", () -> coverStoryTitles(home).contains("A pocket computer that folds twice"));
        // Signed out from the settings that the home's header opens, the home shows the signed-out stories (all topics).
        home.getHeaderView().getSettingsButton().performClick();
        // The settings button starts SettingsActivity, which is built here from the home's next
        // started intent.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ViewGroup list = (ViewGroup) settings.getContentView();
        // The second-to-last row of the settings list opens the account screen,
        // ServiceListActivity.
        list.getChildAt(list.getChildCount() - 2).performClick();
        ServiceListActivity account = Robolectric.buildActivity(ServiceListActivity.class, shadowOf(settings).getNextStartedActivity()).setup().visible().get();
        account.getToolbar().getMenu().performIdentifierAction(flipboard.app.R.id.menu_sign_out, 0);
        // Idling lets the sign-out confirmation show before its positive button is pressed.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the signed-out cover stories", () -> coverStoryTitles(home).contains("Night trains are back"));
        // The check is identity, not equality: page 1 must hold the very Section object that the
        // signed-out user returns as cover stories.
        assertTrue(((CarouselPage.SectionCarouselPage) home.homeCarouselPagerAdapter.getPages().get(1)).getSection() == FlipboardManager.instance.getUser().getCoverStories());
        // Grace signs in while the same home stays open. The wait below needs page 1 to hold her
        // cover stories Section and one of her titles to show.
        LoginFor.user("grace", "hopper1906");
        // The open home shows the new user's pages (the signed-out stories held sports too).
        idleUntil("grace's cover stories", () -> ((CarouselPage.SectionCarouselPage) home.homeCarouselPagerAdapter.getPages().get(1)).getSection()
                == FlipboardManager.instance.getUser().getCoverStories() && coverStoryTitles(home).contains("An underdog takes the cup"));
        // Ada's story is gone, so the page no longer shows items from the earlier user.
        assertFalse(coverStoryTitles(home).contains("A pocket computer that folds twice"));
    }

    /** The count and name that the home's profile shows at this place of its metric bar (0 articles, 1 likes, 3 following). */
    public static String metric(HomeCarouselActivity home, int index) {
        // Reads the TextView child at the given index straight from the header page's metric bar,
        // so the header page must already exist.
        return ((TextView) ((ViewGroup) home.homeCarouselPagerAdapter.getHeaderPage().findViewById(flipboard.app.R.id.profile_header_metric_bar)).getChildAt(index)).getText().toString();
    }

    /** The titles on the home's Cover Stories page, once it is current. */
    private static List<String> coverStoryTitles(HomeCarouselActivity activity) {
        // Page 1 is made current first so its SectionView exists. While that view is still null
        // the result is an empty list, which lets callers retry inside idleUntil.
        activity.getViewPager().setCurrentItem(1, false);
        SectionView view = ((CarouselPage.SectionCarouselPage) activity.homeCarouselPagerAdapter.getPages().get(1)).getSectionView();
        return view == null ? Collections.emptyList() : view.getAdapter().getGroups().stream()
                .flatMap(group -> group.items.stream()).map(item -> item.getTitle()).collect(Collectors.toList());
    }

    @Test
    public void anAccountUpdateWithTheProfileAttachedSendsBoundedRequests() {
        FlapServer server = StandInServer.shared();
        long uid = server.uid("ada");
        HomeCarouselActivity activity = openHome(server, uid, null);
        idleUntil("the profile page", () -> activity.homeCarouselPagerAdapter.getHeaderPage() != null
                && activity.homeCarouselPagerAdapter.getHeaderPage().isAttachedToWindow());

        // A second of idling lets the traffic from opening the home settle before the request
        // count is taken.
        idleFor(1000);
        // Each home opened in this JVM listens; whatever they send, they stop, and ask for no user info.
        long before = server.requests().size();
        // One account update; every request the server logs after the count in before counts
        // against it.
        FlipboardManager.instance.notifyAccountUpdated();
        idleFor(2000);
        // After two seconds the count is taken again. The two checks below look at all requests
        // since before, and at those since settled.
        long settled = server.requests().size();
        idleFor(2000);
        List<String> after = server.requests().subList((int) before, server.requests().size());
        // No /userInfo request may follow the update at all.
        assertTrue("requests after one update: " + after, after.stream().noneMatch(request -> request.contains("/userInfo")));
        // No /favorites request may arrive in the last two seconds, so any reloads must have
        // stopped by then.
        assertTrue("requests after one update: " + after, server.requests().subList((int) settled, server.requests().size())
                .stream().noneMatch(request -> request.contains("/favorites")));
    }

    @Test
    public void theSignInPromptShowsOnlyToAUserNotSignedIn() {
        FlapServer server = StandInServer.shared();
        long uid = server.uid("ada");
        HomeCarouselActivity activity = openHome(server, uid, null);
        // refreshUserInfo(null) and the wait make sure the account is signed in before the prompt
        // is checked.
        FlipboardManager.instance.getUser().refreshUserInfo(null);
        idleUntil("the account", () -> FlipboardManager.instance.getUser().isLoggedIn());
        // Signed in, the Following tab shows no sign-in prompt.
        assertFalse(tapFollowing(activity).isShown());

        FlipboardManager.instance.logOut(null);
        FlipboardManager.getPreferences().edit().putBoolean("first_launch_done", true).commit();
        // A second home, built after the sign-out with no navigation target.
        HomeCarouselActivity again = Robolectric.buildActivity(HomeCarouselActivity.class,
                HomeCarouselActivity.createIntent(RuntimeEnvironment.getApplication(), "startup", null)).setup().get();
        assertFalse(FlipboardManager.instance.getUser().isLoggedIn());
        TextView prompt = tapFollowing(again);
        assertTrue(prompt.isShown());
        // Signed out, the same tap shows the prompt with this message.
        assertEquals("Sign in to keep your magazines, likes and the sections you follow.", prompt.getText().toString());
    }

    @Test
    public void theProfileHeaderShowsTheNameOfTheUserWhoSignsIn() {
        FlapServer server = StandInServer.shared();
        FlipboardManager.instance.logOut(null);
        FlipboardManager.getPreferences().edit().putBoolean("first_launch_done", true)
                .putInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 3).commit();
        HomeCarouselActivity activity = Robolectric.buildActivity(HomeCarouselActivity.class,
                HomeCarouselActivity.createIntent(RuntimeEnvironment.getApplication(), "startup", null)).setup().get();
        idleUntil("the profile page", () -> activity.homeCarouselPagerAdapter.getHeaderPage() != null
                && activity.homeCarouselPagerAdapter.getHeaderPage().isAttachedToWindow());
        // Child 1 of profile_page_header holds the name; signed out, it reads Sign in.
        TextView name = (TextView) ((ViewGroup) activity.homeCarouselPagerAdapter.getHeaderPage().findViewById(flipboard.app.R.id.profile_page_header)).getChildAt(1);
        assertEquals("Sign in", name.getText().toString());
        LoginFor.user("ada", "lovelace42");
        // The same TextView changes to Ada's name after sign-in, without the home being rebuilt.
        idleUntil("ada's name", () -> "Ada Lovelace".equals(name.getText().toString()));
    }

    @Test
    public void withoutAnAccountContinueOnTheBoardPromptMakesAnAccountAndThenTheBoard() {
        FlapServer server = StandInServer.shared();
        FlipboardManager.instance.logOut(null);
        FlipboardManager.getPreferences().edit().putBoolean("first_launch_done", true)
                .putInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 3).commit();
        // The board topics come from the first-launch config, which must have loaded before the
        // home is built.
        idleUntil("the topics to make a board of", () -> FlipboardManager.getFirstLaunchConfig() != null);
        HomeCarouselActivity home = Robolectric.buildActivity(HomeCarouselActivity.class,
                HomeCarouselActivity.createIntent(RuntimeEnvironment.getApplication(), "startup", null)).setup().visible().get();
        idleUntil("the pages", () -> home.homeCarouselPagerAdapter.getCount() >= 3);
        // The last page is find passion, where the boards are offered.
        home.getViewPager().setCurrentItem(home.homeCarouselPagerAdapter.getCount() - 1, false);
        // The page's second child holds the boards. The wait needs more than one child there,
        // since child 1 is the one tapped below.
        idleUntil("the boards to pick", () -> home.homeCarouselPagerAdapter.getFindPassionPage() != null
                && ((ViewGroup) ((ViewGroup) home.homeCarouselPagerAdapter.getFindPassionPage().getView()).getChildAt(1)).getChildCount() > 1);
        ((ViewGroup) ((ViewGroup) home.homeCarouselPagerAdapter.getFindPassionPage().getView()).getChildAt(1)).getChildAt(1).performClick();
        // Idling shows the board prompt; its positive button is the Continue that the test name
        // refers to.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Continue opens the screen that makes an account (the Google stand-in's account is new to the server).
        ShadowActivity.IntentForResult create = shadowOf(home).getNextStartedActivityForResult();
        assertNotNull(create);
        // The read defaults to true, so the intent must carry the extra explicitly set to false.
        assertFalse(create.intent.getBooleanExtra("extra_sign_in", true));
        AccountLoginActivity login = Robolectric.buildActivity(AccountLoginActivity.class, create.intent).setup().get();
        login.findViewById(flipboard.app.R.id.account_login_google).performClick();
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        // The Google sign-in activity is run from the login screen's intent, and its result code
        // and intent are handed back to the login screen through receiveResult.
        Activity google = Robolectric.buildActivity(SignInActivity.class, signIn).setup().get();
        shadowOf(login).receiveResult(signIn, shadowOf(google).getResultCode(), shadowOf(google).getResultIntent());
        idleUntil("the new account", login::isFinishing);
        // The login screen's result then goes to the home, which started it for a result.
        shadowOf(home).receiveResult(create.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // The board is made for the new account at the home's next back.
        home.onBackPressed();
        // The request log ends each entry with its status, so only a createBoard that ended with
        // -> 200 counts.
        idleUntil("the board", () -> server.requests().stream().anyMatch(r -> r.contains("/curator/createBoard") && r.endsWith("-> 200")));
    }

    /** Taps the profile's Following metric; gives the message of the profile's sign-in prompt. */
    private static TextView tapFollowing(HomeCarouselActivity activity) {
        // Waits for the attached profile page, so tapFollowing works right after a home is built.
        idleUntil("the profile page", () -> activity.homeCarouselPagerAdapter.getHeaderPage() != null
                && activity.homeCarouselPagerAdapter.getHeaderPage().isAttachedToWindow());
        ProfilePageView profile = activity.homeCarouselPagerAdapter.getHeaderPage();
        ((ViewGroup) profile.findViewById(flipboard.app.R.id.profile_header_metric_bar)).getChildAt(3).performClick();
        // Child 3 of the metric bar is Following. The tap switches the flipper, and the zero state
        // at the TOC index holds the message as its first child's first child.
        ViewGroup zeroState = (ViewGroup) profile.getViewFlipper().getChildAt(ContentPage.TOC.getIndex());
        return (TextView) ((ViewGroup) zeroState.getChildAt(0)).getChildAt(0);
    }
}
