package flipboard.activities;

import static flipboard.gui.section.ItemMenuTest.find;
import static flipboard.gui.section.ItemMenuTest.menu;
import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.Predicate;

import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.board.HomeCarouselTest;
import flipboard.gui.section.item.SectionItem;
import flipboard.service.FlipboardManager;
import flipboard.service.LoginFor;
import flipboard.service.StandInServer;
import flipboard.util.NavigationHelper;
import server.FlapServer;

/** From an item's menu, like and unlike, flip it into a magazine, share it to another app; the item's flip button. */
@RunWith(RobolectricTestRunner.class)
public class SocialActionsTest {

    /** Taps the view, or the nearest view above it that takes taps. */
    static void tap(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    /** An app that takes a shared text, as the share sheet lists it. */
    static ComponentName notesApp(Activity activity) throws IntentFilter.MalformedMimeTypeException {
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.NewNote");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(notes).nonLocalizedLabel = "Notes";
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(notes, filter);
        return notes;
    }

    /** In the flip sheet, taps the magazine, and waits until the server holds the item first in it. */
    static void flipInto(FlipboardActivity activity, FlapServer server, long uid, String magazine, Predicate<Object> first) {
        idleUntil("the flip sheet", () -> find(activity.getBottomSheetLayout(), magazine) != null);
        tap(find(activity.getBottomSheetLayout(), magazine));
        idleUntil("the flip", () -> first.test(((List<?>) server.magazines(uid).get(0).get("items")).get(0)));
    }

    @Test
    public void likeUnlikeFlipAndShareFromTheItemMenu() throws Exception {
        FlapServer server = StandInServer.shared();
        String ada = String.valueOf(LoginFor.user("ada", "lovelace42").uid);
        FlipboardManager.getPreferences().edit().putInt("local_like_count", 0).putInt("local_flip_count", 0).commit();
        HomeCarouselActivity home = HomeCarouselTest.openHome(server, Long.parseLong(ada), null);
        SectionActivity activity = Robolectric.buildActivity(SectionActivity.class, NavigationHelper.createSectionIntent(
                RuntimeEnvironment.getApplication(), "flipboard/topic%2Ftechnology", "test")).setup().visible().get();

        // The likes and the unlike made here count on the open profile's metric bar.
        menu(activity, "tech-02", activity.getString(flipboard.app.R.string.like_button));
        idleUntil("the like", () -> server.likes("tech-02").contains(ada));
        menu(activity, "tech-03", activity.getString(flipboard.app.R.string.like_button));
        idleUntil("two likes counted", () -> HomeCarouselTest.metric(home, 1).startsWith("2\n"));
        menu(activity, "tech-02", activity.getString(flipboard.app.R.string.like_button_checked));
        idleUntil("the unlike", () -> !server.likes("tech-02").contains(ada));
        idleUntil("the unlike counted", () -> HomeCarouselTest.metric(home, 1).startsWith("1\n"));

        // Flip: the item menu's "add to magazine" opens the flip sheet; a tap on Ada's magazine flips the item into it.
        menu(activity, "tech-02", activity.getString(flipboard.app.R.string.action_sheet_add_to_magazine));
        flipInto(activity, server, Long.parseLong(ada), "Ada's Engines", "tech-02"::equals);
        idleUntil("the flip counted", () -> HomeCarouselTest.metric(home, 0).startsWith("1\n"));

        // Share: the sheet lists the apps that take a text; the chosen one gets the item's title and link.
        ComponentName notes = notesApp(activity);
        menu(activity, "tech-02", activity.getString(flipboard.app.R.string.share_button));
        idleUntil("the share sheet", () -> find(activity.getBottomSheetLayout(), "Notes") != null);
        tap(find(activity.getBottomSheetLayout(), "Notes"));
        Intent[] sent = new Intent[1];
        idleUntil("the share", () -> (sent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(notes, sent[0].getComponent());
        assertEquals(Intent.ACTION_SEND, sent[0].getAction());
        String text = sent[0].getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Open-source tools reach the lab bench\n\n" + server.url() + "/s/"));
    }

    @Test
    public void anItemsFlipButtonFlipsItIntoAMagazine() {
        FlapServer server = StandInServer.shared();
        long ada = Long.parseLong(LoginFor.user("ada", "lovelace42").uid);
        SectionActivity activity = Robolectric.buildActivity(SectionActivity.class, NavigationHelper.createSectionIntent(
                RuntimeEnvironment.getApplication(), "flipboard/topic%2Ftechnology", "test")).setup().visible().get();
        Object front = ((List<?>) server.magazines(ada).get(0).get("items")).get(0);
        SectionItem[] item = new SectionItem[1];
        idleUntil("an item's flip button", () -> (item[0] = flippable(activity.getWindow().getDecorView(), front)) != null);
        item[0].getActionView(0).performClick();
        flipInto(activity, server, ada, "Ada's Engines", item[0].getItem().getId()::equals);
    }

    /** The first item view under root that shows its flip button, other than the item with this id. */
    private static SectionItem flippable(View root, Object not) {
        if (root instanceof SectionItem && ((SectionItem) root).getItem() != null && ((SectionItem) root).getActionView(0) != null
                && root.isShown() && !((SectionItem) root).getItem().getId().equals(not)) return (SectionItem) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            SectionItem found = flippable(((ViewGroup) root).getChildAt(i), not);
            if (found != null) return found;
        }
        return null;
    }
}
