package flipboard.gui.board;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import flipboard.gui.notifications.NotificationSubTabsFragment;
import flipboard.io.MessageBus;
import flipboard.service.FlipboardManager;
import flipboard.service.LoginFor;
import flipboard.service.Section;
import flipboard.service.StandInServer;
import server.FlapServer;

/** Job 3: the home carousel's pages come from the server; its header opens search and notifications. */
@RunWith(RobolectricTestRunner.class)
public class HomeCarouselTest {

    private static HomeCarouselActivity openHome(FlapServer server, long uid, HomeCarouselActivity.NavigationTarget target) {
        LoginFor.user("ada", "lovelace42");
        FlipboardManager.getPreferences().edit().putBoolean("first_launch_done", true)
                .putInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 3).commit();
        HomeCarouselActivity activity = Robolectric.buildActivity(HomeCarouselActivity.class,
                HomeCarouselActivity.createIntent(RuntimeEnvironment.getApplication(), "startup", target)).setup().get();
        idleUntil("the favorites", () -> activity.homeCarouselPagerAdapter.getCount() == server.favorites(uid).size() + 3);
        return activity;
    }

    @Test
    public void pagesAreTheProfileCoverStoriesAndEachFavorite() {
        FlapServer server = StandInServer.start();
        long uid = server.uid("ada");
        HomeCarouselActivity activity = openHome(server, uid, null);
        HomeCarouselAdapter adapter = activity.homeCarouselPagerAdapter;

        List<CarouselPage> pages = adapter.getPages();
        assertTrue(pages.get(0) instanceof CarouselPage.ProfilePage);
        assertEquals(Section.COVER_STORIES_ID, adapter.getSectionAt(1).tocSection.getRemoteid());
        List<String> favorites = new ArrayList<>();
        for (int i = 2; i < pages.size() - 1; i++) {
            favorites.add(adapter.getSectionAt(i).tocSection.getRemoteid());
        }
        assertEquals(server.favorites(uid), favorites);
        assertTrue(pages.get(pages.size() - 1) instanceof CarouselPage.FindPassion);
        idleUntil("the cover stories page", () -> activity.getViewPager().getCurrentItem() == 1);

        activity.getHeaderView().getSearchButton().performClick();
        assertEquals("flipboard.gui.search.SearchPhoneActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.getHeaderView().getNotificationsButton().performClick();
        idleUntil("the notifications sheet", () -> activity.getBottomSheetLayout().isSheetShowing());
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof NotificationSubTabsFragment);
    }

    @Test
    public void aSectionTargetOpensThatFavoriteAndBackReturnsToCoverStories() {
        FlapServer server = StandInServer.start();
        long uid = server.uid("ada");
        String science = server.favorites(uid).get(1);
        HomeCarouselActivity activity = openHome(server, uid, new HomeCarouselActivity.NavigationTarget.SectionTarget(science));
        idleUntil("the targeted favorite", () -> activity.getViewPager().getCurrentItem() == 3);

        activity.onBackPressed();
        assertEquals(1, activity.getViewPager().getCurrentItem());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFavoriteAddedLaterBecomesAPage() {
        FlapServer server = StandInServer.start();
        long uid = server.uid("ada");
        HomeCarouselActivity activity = openHome(server, uid, null);
        MessageBus.INSTANCE.addFavorite2(new Section("flipboard/topic%2Ffood", "topic", "Food", "flipboard", null, false), "test").toBlocking().first();
        idleUntil("the new page", () -> activity.homeCarouselPagerAdapter.getCount() == 5 + 1);
        assertEquals("flipboard/topic%2Ffood", activity.homeCarouselPagerAdapter.getSectionAt(4).tocSection.getRemoteid());
    }
}
