package flipboard.gui.section;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import flipboard.activities.SectionActivity;
import flipboard.app.R;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.section.item.SectionItem;
import flipboard.service.ConfigSettingStore;
import flipboard.service.FlipboardManager;
import flipboard.service.LoginFor;
import flipboard.service.StandInServer;
import flipboard.util.NavigationHelper;
import server.FlapServer;

/** The item menu's "show less", mute and off-topic choices, a contributor leaving a shared magazine, and blocking a profile's user. */
@RunWith(RobolectricTestRunner.class)
public class ItemMenuTest {
    /**
     * The shared magazine whose items the menu tests act on.
     */
    private static final String GARDEN = "auth/flipboard/magazine%2F5010";

    /** The first view under root showing exactly this text, or that has the item with this id, else null. */
    public static View find(View root, String text) {
        // A text view matches only when its whole text equals the argument, not when it merely
        // contains it.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        // Section items are matched by their item's id, and items without one are skipped, so
        // callers can pass either visible text or an item id.
        if (root instanceof SectionItem && ((SectionItem) root).getItem() != null && text.equals(((SectionItem) root).getItem().getId())) return root;
        // Children are searched in order, depth-first, so when several views match, the earliest
        // one in the tree is returned.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static SectionActivity open(String sectionId) {
        // The intent comes from the app's own navigation helper, so its extras are the ones that
        // helper sets.
        return Robolectric.buildActivity(SectionActivity.class, NavigationHelper.createSectionIntent(
                RuntimeEnvironment.getApplication(), sectionId, "test")).setup().visible().get();
    }

    /** Long-presses the item, then taps each row in the sheet shown last. */
    public static void menu(SectionActivity activity, String itemId, String... rows) {
        // Items render only after the section's feed loads, so the test waits for the item before
        // long-pressing it.
        idleUntil("the item " + itemId, () -> find(activity.getWindow().getDecorView(), itemId) != null);
        find(activity.getWindow().getDecorView(), itemId).performLongClick();
        for (String row : rows) {
            // Each row is looked up in the latest dialog, so a tap that opens a new sheet makes
            // the next row be searched in that sheet.
            View view = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), row);
            // The row text is the failure message, so a missing row is named in the failure.
            assertNotNull(row, view);
            while (!view.hasOnClickListeners()) view = (View) view.getParent();
            view.performClick();
        }
    }

    /** In the topic sheet shown last, picks the topic and taps Done. */
    private static void pickTopic(SectionActivity activity, String topic) {
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((View) find(sheet, topic).getParent()).findViewById(R.id.topic_select).performClick();
        find(sheet, activity.getString(R.string.done_button)).performClick();
    }

    /** Taps the positive button of the dialog fragment with this tag. */
    static void confirm(SectionActivity activity, String tag) {
        answer(activity, tag, DialogInterface.BUTTON_POSITIVE);
    }

    private static void answer(SectionActivity activity, String tag, int button) {
        // The dialog fragment is committed asynchronously, so the lookup must wait until the tag
        // resolves.
        idleUntil("the dialog " + tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) ((AlertDialogFragment) dialog).getDialog()).getButton(button).performClick();
    }

    private static void assertHidden(SectionActivity activity, String itemId) {
        // A hidden item's view is replaced, so the test first waits until the id is no longer
        // found, then expects the hidden-item text in its place.
        idleUntil("the item " + itemId + " hidden", () -> find(activity.getWindow().getDecorView(), itemId) == null);
        assertNotNull(find(activity.getWindow().getDecorView(), activity.getString(R.string.hidden_item_text_hidden)));
    }

    /** Taps the item of the section's header menu once the page shows it. */
    public static void sectionMenu(SectionActivity activity, int id) {
        Toolbar[] toolbar = new Toolbar[1];
        // Same pattern as the magazine menu wait: the toolbar is stored in the array and the item
        // must be present and visible before it is run.
        idleUntil("the section menu's item", () -> (toolbar[0] = (Toolbar) activity.findViewById(R.id.section_header_toolbar)) != null
                && toolbar[0].getMenu().findItem(id) != null && toolbar[0].getMenu().findItem(id).isVisible());
        toolbar[0].getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void showLessOffTopicAndMuteReachTheServerAndHideTheItem() {
        FlapServer server = StandInServer.shared();
        // The signed-in user's uid string is parsed to the long that the server's per-user lookups
        // take.
        long lin = Long.parseLong(LoginFor.user("lin", "garden1004").uid);
        SectionActivity activity = open(GARDEN);
        String showLess = activity.getString(R.string.show_less_like_this);

        // Not interested: the item's site goes at once, the topic picked goes on Done.
        menu(activity, "garden-01", showLess, activity.getString(R.string.less_like_this_not_interesting));
        pickTopic(activity, "Compost");
        // Two preferences are expected: the item's site, recorded at once, and the topic, recorded
        // on Done; the indexes below rely on that order.
        idleUntil("the preferences", () -> server.negativePreferences(lin).size() == 2);
        List<Map<String, Object>> less = server.negativePreferences(lin);
        assertEquals("leafmold.example", less.get(0).get("value"));
        assertEquals("url", less.get(0).get("type"));
        assertEquals("flipboard/topic%2Fcompost", less.get(1).get("value"));
        assertEquals(GARDEN, less.get(1).get("section"));
        assertHidden(activity, "garden-01");

        // Off topic: one flag per topic picked, with the item and its link.
        menu(activity, "garden-02", showLess, activity.getString(R.string.less_like_this_off_topic));
        pickTopic(activity, "Roses");
        // Only one flag exists at this point in the shared server, so index 0 is the off-topic
        // flag.
        idleUntil("the flag", () -> !server.flags().isEmpty());
        Map<String, Object> flag = server.flags().get(0);
        assertEquals("garden-02", flag.get("oid"));
        assertEquals("flipboard/topic%2Froses", flag.get("section"));
        assertEquals("offtopic", flag.get("type"));
        assertEquals("https://rosebed.example/roses", flag.get("url"));
        assertHidden(activity, "garden-02");

        // Muting a site from the reasons sheet and from the menu itself: the user state keeps both; a cancel mutes nothing.
        String muteSeedswap = activity.getString(R.string.less_like_this_mute_domain, "seedswap.example");
        menu(activity, "garden-03", showLess, muteSeedswap);
        // Cancelling the mute dialog must leave the item in place, so the test waits for the
        // fragment to go before checking that the item is still found.
        answer(activity, "mute_source", DialogInterface.BUTTON_NEGATIVE);
        idleUntil("the dialog gone", () -> activity.getSupportFragmentManager().findFragmentByTag("mute_source") == null);
        assertNotNull(find(activity.getWindow().getDecorView(), "garden-03"));
        // The same path is repeated and confirmed this time, so only the confirmed mute hides the
        // item.
        menu(activity, "garden-03", showLess, muteSeedswap);
        confirm(activity, "mute_source");
        assertHidden(activity, "garden-03");
        // The menu's own mute row needs no reasons sheet; it goes straight to the same tagged
        // confirmation.
        menu(activity, "garden-04", activity.getString(R.string.show_less_mute_domain));
        confirm(activity, "mute_source");
        assertHidden(activity, "garden-04");
        // Both muted sites must end up in the server's user state, one from each mute path.
        idleUntil("the muted sites", () -> server.userState(lin).contains("seedswap.example") && server.userState(lin).contains("rainwater.example"));
    }

    @Test
    public void theShowLessTapIsLoggedOnceWithWhereItCameFrom() {
        FlapServer server = StandInServer.shared();
        LoginFor.user("ada", "lovelace42");
        idleUntil("the usage url", () -> server.usageUrl().equals(ConfigSettingStore.getSetting().UsageV2Host));
        SectionActivity activity = open(GARDEN);
        menu(activity, "garden-04", activity.getString(R.string.show_less_like_this));
        List<Map<?, ?>> taps = new ArrayList<>();
        // The list is cleared on every poll, so repeated polling does not accumulate copies, and
        // the size check after it proves the event was logged once.
        idleUntil("the tap's usage", () -> {
            taps.clear();
            server.usageBatches().stream().flatMap(List::stream).map(e -> (Map<?, ?>) e)
                    .filter(e -> "tap_show_less".equals(e.get("event_action")) && "garden-04".equals(((Map<?, ?>) e.get("event_data")).get("item_id")))
                    .forEach(taps::add);
            return !taps.isEmpty();
        });
        assertEquals(1, taps.size());
        // The event data must carry a nav_from entry; its value is not checked.
        assertNotNull(((Map<?, ?>) taps.get(0).get("event_data")).get("nav_from"));
    }

    @Test
    public void aContributorStopsContributingFromTheSectionMenu() {
        FlapServer server = StandInServer.shared();
        LoginFor.user("kai", "kai1005");
        SectionActivity activity = open(GARDEN);
        sectionMenu(activity, R.id.section_remove_self_as_contributor);
        confirm(activity, "remove_self_from_contributors");
        // Once the contributor has left, the magazine has no contributors, the contributor has no
        // magazines and the owner keeps one.
        idleUntil("the removal", () -> server.contributors(GARDEN).isEmpty());
        assertTrue(server.magazines(server.uid("kai")).isEmpty());
        assertEquals(1, server.magazines(server.uid("lin")).size());
        // The confirmation fragment must be gone once the removal is done.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("remove_self_from_contributors"));
    }

    @Test
    public void blockOnAnotherUsersProfileNamesThemAndTheServerKeepsItTillUnblock() {
        FlapServer server = StandInServer.shared();
        long ada = Long.parseLong(LoginFor.user("ada", "lovelace42").uid);
        String katherine = String.valueOf(server.uid("katherine"));
        // A user's profile section id is the encoded user path followed by that user's uid.
        SectionActivity activity = open("flipboard/user%2F" + katherine);
        sectionMenu(activity, R.id.section_block_user_toggle);
        idleUntil("the dialog block", () -> activity.getSupportFragmentManager().findFragmentByTag("block") != null);
        // The block dialog names the profile's user in its question, found by exact text in the
        // dialog's window.
        assertNotNull(find(((AlertDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("block")).getDialog().getWindow().getDecorView(),
                "Block Katherine Johnson?"));
        confirm(activity, "block");
        // The server keeps the block before its answer reaches the screen's section.
        idleUntil("the block", () -> server.blocked(ada).contains(katherine) && activity.sectionFragment.sectionView.section.isBlocked());
        // Opened again, the menu shows Block checked.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.section_header_toolbar);
        // Opening the overflow menu again and idling lets the menu be prepared, so the item's
        // checked state reflects the blocked section.
        assertTrue(toolbar.showOverflowMenu());
        ShadowLooper.idleMainLooper();
        assertTrue(toolbar.getMenu().findItem(R.id.section_block_user_toggle).isChecked());
        toolbar.hideOverflowMenu();
        // A second run of the toggle unblocks without a confirmation, and the test waits for the
        // server's block list to empty.
        sectionMenu(activity, R.id.section_block_user_toggle);
        idleUntil("the unblock", () -> server.blocked(ada).isEmpty());
    }
}
