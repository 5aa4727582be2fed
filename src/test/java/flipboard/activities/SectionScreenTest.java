/*
 * Exercises the section screen end to end under Robolectric against the shared StandInServer. open
 * switches to a server user, builds SectionActivity from the app's section intent, and idles until
 * a first page that is not a loading placeholder exists. Tests then steer the FlipView with
 * synthetic drags and read the results back from the adapter's groups and from the Section's
 * items, updating flag and endOfList flag. Feed fetch sizes are changed on the AppConfig object
 * and put back in finally blocks. Other tests open an item's detail, run the section menu's share,
 * flip, sync and density entries, and reach the follow page of a list experiment group.
 */
package flipboard.activities;

import static flipboard.gui.section.ItemMenuTest.find;
import static flipboard.gui.section.ItemMenuTest.sectionMenu;
import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import flipboard.app.R;
import flipboard.app.flipping.FlippingContainer;
import flipboard.experiments.ExperimentManager;
import flipboard.flip.FlipView;
import flipboard.gui.community.FollowDiscoveryListView;
import flipboard.gui.section.NoContentSectionPage;
import flipboard.gui.section.SectionGroup;
import flipboard.gui.section.SectionPage;
import flipboard.gui.section.SectionView;
import flipboard.gui.section.item.PostItemView;
import flipboard.model.ConfigSetting;
import flipboard.model.FeedItem;
import flipboard.service.AppConfig;
import flipboard.service.FlipboardManager;
import flipboard.service.LoginFor;
import flipboard.service.Section;
import flipboard.service.StandInServer;
import flipboard.service.User;
import flipboard.util.NavigationHelper;
import server.FlapServer;

/**
 * Jobs 5 and 6: a section's items in pages, more at the end, pull to refresh, no content; an item opens its detail; the
 * section's menu; the follow page.
 */
@RunWith(RobolectricTestRunner.class)
public class SectionScreenTest {

    /** Opens the section's screen as the app does, for the user, and waits until its load ends. */
    private static SectionView open(String user, String remoteId) {
        FlapServer server = StandInServer.shared();
        // The User is keyed by the numeric uid the server gives that name, so the app loads that
        // account's state.
        FlipboardManager.instance.switchUser(new User(String.valueOf(server.uid(user))));
        FlipboardManager.getPreferences().edit().putBoolean("first_launch_done", true).commit();
        SectionActivity activity = Robolectric.buildActivity(SectionActivity.class,
                NavigationHelper.createSectionIntent(RuntimeEnvironment.getApplication(), remoteId, "test")).setup().visible().get();
        SectionView view = activity.sectionFragment.sectionView;
        // The first group's type is read only after the emptiness check, so get(0) is never called
        // on an empty list; updating alone is not enough, since it can be false before any group
        // exists.
        idleUntil("the section's pages", () -> !view.section.updating.get() && !view.getAdapter().getGroups().isEmpty()
                && view.getAdapter().getGroups().get(0).pageType != SectionGroup.PageType.LOADING);
        return view;
    }

    /** Logs in as Ada, and opens the section's screen once her magazines are known. */
    private static SectionActivity openAsAda(String remoteId) {
        LoginFor.user("ada", "lovelace42");
        // Magazine 5001 appearing on the user shows that the login's state has arrived; the
        // section is opened only after that, so its menus see the user's magazines.
        idleUntil("Ada's magazines", () -> FlipboardManager.instance.getUser().getMagazine("5001") != null);
        return Robolectric.buildActivity(SectionActivity.class,
                NavigationHelper.createSectionIntent(RuntimeEnvironment.getApplication(), remoteId, "test")).setup().visible().get();
    }

    /** The page the flip view shows now. */
    private static SectionPage shown(SectionView view) {
        // Each flip view page is a FlippingContainer wrapping the page view; the cast throws if
        // the current view is anything else.
        return (SectionPage) ((FlippingContainer) view.getFlipView().getCurrentView()).getPage();
    }

    /** Drags over the pager by a fraction of its height: up (positive) flips forward, down on the first page pulls. */
    private static void drag(FlipView flipView, float fraction) {
        // Screen y grows downward, so a positive fraction moves the finger up. With height 800 and
        // fraction 0.5 the drag goes from y 400 to 200; with -0.6 it goes from 400 to 880, below
        // the view.
        float x = flipView.getWidth() / 2f, from = flipView.getHeight() / 2f, to = from - fraction * flipView.getHeight();
        long t = SystemClock.uptimeMillis();
        // Every event shares down time t, which ties the four into one gesture; event times step
        // by 10 ms, and the two MOVE events split the distance in half.
        flipView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        flipView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, (from + to) / 2, 0));
        flipView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, to, 0));
        flipView.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, to, 0));
    }

    private static List<String> ids(List<FeedItem> items) {
        return items.stream().map(FeedItem::getId).collect(Collectors.toList());
    }

    /** The items of the regular pages, page by page; within a page in feed order (its template may place them otherwise). */
    private static List<String> pagedIds(SectionView view) {
        List<String> ids = new ArrayList<>();
        for (SectionGroup group : view.getAdapter().getGroups()) {
            if (group.pageType == SectionGroup.PageType.REGULAR) {
                // Sorting within each page makes the check independent of the template's layout.
                // It matches feed order only because ids such as tech-01 sort in the same order
                // they are fed.
                ids.addAll(ids(group.items).stream().sorted().collect(Collectors.toList()));
            }
        }
        return ids;
    }

    @Test
    public void itemsInPagesFlipLoadMoreAndRefresh() {
        // The server's config asks for 6 items a fetch: the feed's first page, then more as the user flips.
        ConfigSetting config = AppConfig.get();
        int initial = config.FeedFetchInitialItemCount, more = config.FeedFetchLoadMoreItemCount;
        // At 6 items a fetch, the 14-item feed arrives in three fetches: 6, 6 and 2.
        config.FeedFetchInitialItemCount = 6;
        config.FeedFetchLoadMoreItemCount = 6;
        try {
            pagesLoadMoreAndRefresh(open("ada", "flipboard/topic%2Ftechnology"));
        } finally {
            config.FeedFetchInitialItemCount = initial;
            config.FeedFetchLoadMoreItemCount = more;
        }
    }

    private static void pagesLoadMoreAndRefresh(SectionView view) {
        List<String> all = new ArrayList<>();
        for (int i = 1; i <= 14; i++) {
            all.add(String.format("tech-%02d", i));
        }
        // The first page of the feed, laid out in order (more may be on its way already).
        assertEquals(all.subList(0, 6), ids(view.section.items).subList(0, 6));
        // The paged ids must be a prefix of the feed: pages cover items in order with no gaps,
        // however many are paged so far.
        assertEquals(all.subList(0, pagedIds(view).size()), pagedIds(view));
        assertTrue(pagedIds(view).size() >= 2);

        drag(view.getFlipView(), 0.5f);
        // One upward drag of half the height moves exactly one page.
        assertEquals(1, view.getFlipView().getCurrentItem());
        assertSame(view.getAdapter().getGroups().get(1), shown(view).getGroup());
        // Each poll drags forward only while no update runs, so load-mores happen one at a time.
        // The wait ends when all 14 ids are paged and the section reports the end of its list.
        idleUntil("the rest, loaded while flipping to the end", () -> {
            if (!view.section.updating.get()) {
                drag(view.getFlipView(), 0.5f);
            }
            return all.equals(pagedIds(view)) && view.section.endOfList;
        });

        AtomicInteger refreshes = new AtomicInteger();
        // Counts only END_UPDATE messages whose data map has refresh set to true, which tells the
        // pull to refresh apart from the load-mores.
        view.section.addObserver((s, message, data) -> {
            if (message == Section.SectionMessageType.END_UPDATE && Boolean.TRUE.equals(((java.util.Map<?, ?>) data).get("refresh"))) {
                refreshes.incrementAndGet();
            }
        });
        // Drags back one page per poll until page 0 shows, because a downward drag pulls to
        // refresh only on the first page.
        idleUntil("the first page", () -> {
            drag(view.getFlipView(), -0.5f);
            return view.getFlipView().getCurrentItem() == 0;
        });
        // A downward drag of 0.6 of the height on the first page is the pull.
        drag(view.getFlipView(), -0.6f);
        idleUntil("the refresh", () -> refreshes.get() == 1 && !view.section.updating.get());
        // The section holds the server's first page again, and the pages start anew from it.
        assertEquals(all.subList(0, 6), ids(view.section.items).subList(0, 6));
        assertEquals(all.subList(0, pagedIds(view).size()), pagedIds(view));
    }

    @Test
    public void foodPagesOnThroughLoadMoresOfTooFewItems() {
        // 3 items first (Food's first page takes them all), then 2 a load-more, too few for a page.
        ConfigSetting config = AppConfig.get();
        int initial = config.FeedFetchInitialItemCount, more = config.FeedFetchLoadMoreItemCount;
        // With 3 items first and 2 per load-more, the six food items arrive as 3, 2 and 1.
        config.FeedFetchInitialItemCount = 3;
        config.FeedFetchLoadMoreItemCount = 2;
        try {
            SectionView view = open("ada", "flipboard/topic%2Ffood");
            List<String> all = List.of("food-01", "food-02", "food-03", "food-04", "food-05", "food-06");
            // The user flips forward only (never back, never past the last page) and the pages go on to the last item.
            idleUntil("the last item", () -> {
                // Drags forward only while a page lies beyond the current one, so the pager never
                // flips past the end and never goes back.
                if (view.getFlipView().getCurrentItem() + 1 < view.getAdapter().getCount()) drag(view.getFlipView(), 0.5f);
                return all.equals(pagedIds(view)) && view.section.endOfList && !view.section.updating.get();
            });
            // One more idle of the main looper runs any posted page updates before the check that
            // no LOADING placeholder remains.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            assertTrue(view.getAdapter().getGroups().stream().noneMatch(g -> g.pageType == SectionGroup.PageType.LOADING));
        } finally {
            config.FeedFetchInitialItemCount = initial;
            config.FeedFetchLoadMoreItemCount = more;
        }
    }

    @Test
    public void aSecondNativeAdWhileOneWaitsForItsPlaceDoesNotCrash() {
        // The ad waits for more items than the section has; a refresh's query brings another while it waits.
        FlapServer server = StandInServer.shared();
        server.addAd("{\"ad_id\": 9301, \"ad_type\": \"native\", \"section_id\": \"flipboard/topic%2Fsports\", \"min_items_before_shown\": 100,"
                + " \"item\": {\"id\": \"sports-ad-01\", \"type\": \"post\", \"title\": \"Boots that last a season\"}}");
        // Base count of successful ad queries; the server is shared, so the waits below compare
        // against this base rather than against zero.
        long queries = StandInServer.count(server, "GET /ads/query -> 200");
        // The app's crash: the ads' handling throws out of the main looper to the thread's handler.
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        // The replacement handler records the throwable instead of crashing, so an exception
        // thrown on the main looper shows up in crash[0]; the previous handler is restored in
        // finally.
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            SectionView view = open("grace", "flipboard/topic%2Fsports");
            idleUntil("the first ad", () -> StandInServer.count(server, "GET /ads/query -> 200") == queries + 1);
            // The pull to refresh sends a second ad query while the first ad is still waiting for
            // its place.
            drag(view.getFlipView(), -0.6f);
            idleUntil("the refresh's ad query", () -> StandInServer.count(server, "GET /ads/query -> 200") == queries + 2 && !view.section.updating.get());
            // Idles for one more second of wall time, so the handling of the second ad has run
            // before crash[0] is checked.
            long received = System.currentTimeMillis() + 1000;
            idleUntil("the second ad's arrival", () -> System.currentTimeMillis() > received);
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(handler);
        }
        assertNull(crash[0]);
    }

    @Test
    public void aSectionWithNoItemsShowsTheNoContentPage() {
        SectionView view = open("grace", "auth/flipboard/magazine%2F5900");
        // An empty magazine: its cover, then the no-content page.
        idleUntil("the cover and the no-content page", () -> view.getAdapter().getCount() == 2);
        drag(view.getFlipView(), 0.5f);
        idleUntil("the no-content page", () -> shown(view) instanceof NoContentSectionPage);
        NoContentSectionPage page = (NoContentSectionPage) shown(view);
        // The message is taken as child 1 of the no-content view, so this check depends on that
        // child order.
        android.widget.TextView message = (android.widget.TextView) page.getNoContentView().getChildAt(1);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(page.getContext().getString(flipboard.app.R.string.no_content), message.getText().toString());
    }

    @Test
    public void anItemOnAPageOpensItsDetail() {
        SectionView view = open("ada", "flipboard/topic%2Fscience");
        SectionPage page = shown(view);
        View itemView = null;
        // Stops at the first PostItemView child. If the page has none, itemView stays null and the
        // getTag call below throws.
        for (int i = 0; i < page.getChildCount() && itemView == null; i++) {
            itemView = page.getChildAt(i) instanceof PostItemView ? page.getChildAt(i) : null;
        }
        // The view's tag holds its FeedItem, which is matched below against the detail's item by
        // identity.
        FeedItem item = (FeedItem) itemView.getTag();
        itemView.performClick();

        // The click starts the detail from the section activity, whose shadow records the intent;
        // that intent then builds a new DetailActivity.
        Intent started = shadowOf((android.app.Activity) view.getFlipView().getContext()).getNextStartedActivity();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, started).setup().get();
        // assertSame requires the very FeedItem object the page showed, not an equal one.
        assertSame(item, detail.item);
        android.view.ViewGroup content = detail.findViewById(android.R.id.content);
        // The detail's first content child is a WebDetailView whose web view last loaded the
        // item's source URL.
        assertEquals(item.getSourceURL(), shadowOf(((flipboard.gui.item.WebDetailView) content.getChildAt(0)).getWebView()).getLastLoadedUrl());
        // Its toolbar keeps the item's title.
        assertEquals(item.getTitle(), ((flipboard.gui.actionbar.FLToolbar) detail.findViewById(flipboard.app.R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void theSectionMenuSharesFlipsSyncsAndOpensTheDensityChoice() throws Exception {
        FlapServer server = StandInServer.shared();
        SectionActivity activity = openAsAda("flipboard/topic%2Ftechnology");

        // Share: the chosen app gets the section's title and short link.
        ComponentName notes = SocialActionsTest.notesApp(activity);
        sectionMenu(activity, R.id.section_share_section);
        idleUntil("the share sheet", () -> find(activity.getBottomSheetLayout(), "Notes") != null);
        SocialActionsTest.tap(find(activity.getBottomSheetLayout(), "Notes"));
        Intent[] sent = new Intent[1];
        idleUntil("the share", () -> (sent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(notes, sent[0].getComponent());
        String text = sent[0].getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is the section title, a blank line, then a short link under the server's
        // /s/ path.
        assertTrue(text, text.startsWith("Technology\n\n" + server.url() + "/s/"));

        // Flip into: the section's short link becomes a new item first in Ada's magazine.
        sectionMenu(activity, R.id.section_flip_into);
        // Any first item whose id starts with flip- passes, since a flipped section has no item id
        // to match.
        SocialActionsTest.flipInto(activity, server, server.uid("ada"), "Ada's Engines", id -> ((String) id).startsWith("flip-"));

        sectionMenu(activity, R.id.section_sync_offline);
        // The sync counts as ended once the latest dialog contains the sync_complete text.
        idleUntil("the sync's end", () -> ShadowDialog.getLatestDialog() != null
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.sync_complete)) != null);

        // The density choice for this section.
        sectionMenu(activity, R.id.section_item_prominence_override);
        Intent density = shadowOf(activity).getNextStartedActivity();
        SettingsDensityActivity choice = Robolectric.buildActivity(SettingsDensityActivity.class, density).setup().get();
        // The density screen names the section: its title, Technology, is formatted into
        // prominence_override_density_section.
        assertNotNull(find(choice.getWindow().getDecorView(), activity.getString(R.string.prominence_override_density_section, "Technology")));
    }

    @Test
    public void aUserInTheListExperimentFlipsToTheFollowPageAndFollowsOne() {
        // Group 3 is the list experiment group this test needs; finally sets group 0 again, so
        // later tests are not affected.
        ExperimentManager.applyListGroup("3");
        try {
            SectionView view = open("grace", "flipboard/topic%2Ftechnology");
            FlapServer server = StandInServer.shared();
            idleUntil("the recommendations", () -> FlipboardManager.getRecommendationsCache().containsKey("flipboard/topic%2Ftechnology"));
            FollowDiscoveryListView[] list = new FollowDiscoveryListView[1];
            idleUntil("the follow page", () -> {
                // Searches the children of the view wrapped by the current FlippingContainer for a
                // FollowDiscoveryListView, and flips forward only when no update runs.
                android.view.ViewGroup page = (android.view.ViewGroup) ((FlippingContainer) view.getFlipView().getCurrentView()).getChildAt(0);
                for (int i = 0; i < page.getChildCount(); i++) {
                    if (page.getChildAt(i) instanceof FollowDiscoveryListView) list[0] = (FollowDiscoveryListView) page.getChildAt(i);
                }
                if (list[0] != null) return true;
                if (!view.section.updating.get()) drag(view.getFlipView(), 0.5f);
                return false;
            });
            // For this feed the follow page comes up at index 7.
            assertEquals(7, view.getFlipView().getCurrentItem());

            // Child 1 is treated as the first user row, and its title and follow button are read
            // from it.
            View first = list[0].getChildAt(1);
            TextView title = first.findViewById(R.id.follow_discovery_list_item_title);
            idleUntil("the users to follow", () -> "Charles Babbage".equals(title.getText().toString()));
            first.findViewById(R.id.follow_button_internal).performClick();
            // The follow counts as done when the server's state for the user contains the followed
            // user's section id.
            idleUntil("the follow on the server", () -> server.userState(server.uid("grace")).contains("flipboard/user%2F1011"));
        } finally {
            ExperimentManager.applyListGroup("0");
        }
    }
}
