package flipboard.activities;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import flipboard.app.R;
import flipboard.app.flipping.FlippingContainer;
import flipboard.gui.ContentDrawerView;
import flipboard.gui.section.ItemMenuTest;
import flipboard.gui.section.NoContentSectionPage;
import flipboard.gui.section.SectionPage;
import flipboard.gui.section.SectionView;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListItem;
import flipboard.service.FlipboardManager;
import flipboard.service.LoginFor;
import flipboard.service.Section;
import flipboard.service.StandInServer;
import flipboard.service.User;
import flipboard.util.NavigationHelper;
import server.FlapServer;

/** The phone content guide shows the server's guide, its folders, and section-list folders; a section page's title opens its guide. */
@RunWith(RobolectricTestRunner.class)
public class ContentGuideTest {

    /**
     * Tests use the returned indexes as click positions, so the titles stay in adapter order.
     */
    private static List<String> titles(ContentDrawerView view) {
        List<String> titles = new ArrayList<>();
        for (ContentDrawerListItem item : view.adapter.getItems()) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    /**
     * The check on the started intent's class makes the test fail early if the guide routes to a
     * different screen. The activity is built from that intent so its extras reach it, and it is
     * set up but not made visible.
     */
    private static ContentDrawerPhoneActivity openGuide() {
        FlipboardActivity from = Robolectric.buildActivity(FlipboardActivity.class).setup().get();
        ContentGuideActivity.startContentGuide(from, "contentGuide");
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(ContentDrawerPhoneActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ContentDrawerPhoneActivity.class, started).setup().get();
    }

    /**
     * Skips touch and layout: the handler gets a null view and the position as the id, so it must
     * work from the position alone.
     */
    private static void click(ContentGuideActivity activity, ContentDrawerView view, int position) {
        ListView list = view.listView;
        activity.onItemClick(list, null, position, position);
    }

    @Test
    public void guideShowsTheServersFoldersAndTheirSections() {
        StandInServer.shared();
        ContentDrawerPhoneActivity activity = openGuide();
        ContentDrawerView top = (ContentDrawerView) activity.findViewById(flipboard.app.R.id.fl_menu_layout);
        // The guide comes from the server after setup, so the test waits until a known folder
        // title is listed.
        idleUntil("the guide", () -> titles(top).contains("Topics"));
        // The "new" group moves to the front; the spotlight group becomes a carousel, not a folder.
        assertEquals("New this week", titles(top).get(2));
        assertTrue(!titles(top).contains("Spotlight"));

        click(activity, top, titles(top).indexOf("Topics"));
        // There is no wait here, so the folder's view and its five sections must come from the
        // guide that is already loaded.
        ContentDrawerView folder = (ContentDrawerView) activity.drillDownViewFlipper.getCurrentView();
        assertEquals("Topics", folder.title);
        List<String> sections = titles(folder);
        assertEquals("Technology", sections.get(0));
        assertEquals(5, sections.size());
    }

    @Test
    public void aGuideDeliveredAgainReplacesTheOldOne() {
        StandInServer.shared();
        ContentDrawerPhoneActivity activity = openGuide();
        ContentDrawerView top = (ContentDrawerView) activity.findViewById(flipboard.app.R.id.fl_menu_layout);
        idleUntil("the guide", () -> titles(top).contains("Topics"));
        // Keeps the row object itself, because after a refresh a new Topics row carries the same
        // title and only identity tells them apart.
        ContentDrawerListItem topics = top.adapter.getItems().get(titles(top).indexOf("Topics"));
        // Fetches the guide's JSON service again, so the same guide is delivered a second time.
        FlipboardManager.instance.getService("contentGuide.json").refresh();
        // Waits until the old Topics object is gone from the adapter, which means the second
        // delivery has been applied.
        idleUntil("the guide again", () -> top.adapter.getItems().stream().noneMatch(item -> item == topics));
        // Each title must appear exactly once: a refresh that appended rows instead of replacing
        // them would make both counts 2.
        assertEquals(1, Collections.frequency(titles(top), activity.getString(R.string.content_guide_discover_more_master_section_title)));
        assertEquals(1, Collections.frequency(titles(top), "Topics"));
    }

    @Test
    public void aSectionListFolderShowsWhatTheServerListsOrTheEmptyState() {
        StandInServer.shared();
        ContentDrawerPhoneActivity activity = openGuide();
        ContentDrawerView top = (ContentDrawerView) activity.findViewById(flipboard.app.R.id.fl_menu_layout);
        idleUntil("the guide", () -> titles(top).contains("Topics"));
        // Replaces the top level with two hand-made folders, so position 0 is "topic" and position
        // 1 is "nothing-here".
        List<ContentDrawerListItem> rows = new ArrayList<>();
        rows.add(folder("topic"));
        rows.add(folder("nothing-here"));
        top.setItems(rows);

        click(activity, top, 0);
        ContentDrawerView topics = (ContentDrawerView) activity.drillDownViewFlipper.getCurrentView();
        idleUntil("the topics list", () -> topics.adapter.getCount() == 6);
        assertEquals("Technology", topics.adapter.getItem(0).getTitle());

        // Returns to the top level, so the next click opens the second folder from there rather
        // than from inside the first.
        activity.drillDownViewFlipper.goBack();
        click(activity, top, 1);
        ContentDrawerView empty = (ContentDrawerView) activity.drillDownViewFlipper.getCurrentView();
        // hasContent becomes false once the server's empty answer arrives; only then is the
        // no-content view checked.
        idleUntil("the empty state", () -> !empty.hasContent);
        assertEquals(View.VISIBLE, empty.findViewById(flipboard.app.R.id.no_content).getVisibility());
    }

    @Test
    public void theGuideFromCoverStoriesTitleGoesBackFromAFolderToItsTopLevel() {
        FlapServer server = StandInServer.shared();
        // Switches to a user built from the server's uid for that name, without going through a
        // login.
        FlipboardManager.instance.switchUser(new User(String.valueOf(server.uid("ada"))));
        FlipboardManager.getPreferences().edit().putBoolean("first_launch_done", true).commit();
        SectionActivity section = Robolectric.buildActivity(SectionActivity.class, NavigationHelper.createSectionIntent(
                RuntimeEnvironment.getApplication(), Section.COVER_STORIES_ID, "test")).setup().visible().get();
        // Tapping the cover stories page title is expected to start the guide as a separate
        // activity.
        titleOf(section).performClick();
        Intent started = shadowOf(section).getNextStartedActivity();
        assertEquals(ContentDrawerPhoneActivity.class.getName(), started.getComponent().getClassName());

        ContentDrawerPhoneActivity activity = Robolectric.buildActivity(ContentDrawerPhoneActivity.class, started).setup().get();
        ContentDrawerView top = (ContentDrawerView) activity.findViewById(flipboard.app.R.id.fl_menu_layout);
        idleUntil("the guide", () -> titles(top).contains("Topics"));
        click(activity, top, titles(top).indexOf("Topics"));
        // Also waits for the flip animation to end, so the back press acts on a settled folder
        // view.
        idleUntil("the folder", () -> activity.drillDownViewFlipper.getCurrentView() != top && !activity.drillDownViewFlipper.isAnimating());
        // The first back press only leaves the folder, so the activity must not be finishing.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        idleUntil("the top level", () -> activity.drillDownViewFlipper.getCurrentView() == top);
        // Back at the top level, the second back press finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTopicPagesTitleOpensItsGuideWhoseAddToHomeReachesTheServerAndAMagazinesOpensTheMagazineGuide() {
        FlapServer server = StandInServer.shared();
        // The uid is parsed to a long because the server's favorites are looked up by that number.
        long grace = Long.parseLong(LoginFor.user("grace", "hopper1906").uid);
        SectionActivity food = open("flipboard/topic%2Ffood");
        TextView title = titleOf(food);
        assertEquals("Food", title.getText().toString());
        title.performClick();
        // The options in the guide dialog's overflow include the add-to-home action.
        ShadowDialog.getLatestDialog().findViewById(R.id.section_content_guide_overflow_options).performClick();
        View add = ItemMenuTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), food.getString(R.string.action_sheet_add_to_home));
        while (!add.hasOnClickListeners()) add = (View) add.getParent();
        add.performClick();
        // Adding to home is confirmed on the server's side: the test waits until the user's
        // favorites hold the section id.
        idleUntil("the favorite", () -> server.favorites(grace).contains("flipboard/topic%2Ffood"));

        SectionActivity engines = open("auth/flipboard/magazine%2F5001");
        titleOf(engines).performClick();
        // A magazine page's title opens a guide dialog whose header is the magazine's title.
        assertEquals("Ada's Engines", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content_guide_header)).getText().toString());
    }

    /**
     * Builds a visible section activity for the given remote id, with "test" as the third argument
     * of the section intent.
     */
    private static SectionActivity open(String sectionId) {
        return Robolectric.buildActivity(SectionActivity.class, NavigationHelper.createSectionIntent(
                RuntimeEnvironment.getApplication(), sectionId, "test")).setup().visible().get();
    }

    /** The title of the section's first page of items. */
    private static TextView titleOf(SectionActivity activity) {
        SectionView view = activity.sectionFragment.sectionView;
        // Waits until the current flip view holds a real section page; a NoContentSectionPage
        // means the items are not loaded yet, so it does not count.
        idleUntil("the first page", () -> view.getFlipView().getCurrentView() instanceof FlippingContainer
                && ((FlippingContainer) view.getFlipView().getCurrentView()).getPage() instanceof SectionPage
                && !(((FlippingContainer) view.getFlipView().getCurrentView()).getPage() instanceof NoContentSectionPage));
        SectionPage page = (SectionPage) ((FlippingContainer) view.getFlipView().getCurrentView()).getPage();
        return (TextView) page.getHeaderView().getToolbar().getTitleView();
    }

    /**
     * Builds a folder row of type "folder" whose page key names the server's list, with the key
     * reused as its title.
     */
    private static SectionListItem folder(String pageKey) {
        SectionListItem item = new SectionListItem();
        item.type = "folder";
        item.pageKey = pageKey;
        item.service = "flipboard";
        item.title = pageKey;
        return item;
    }
}
