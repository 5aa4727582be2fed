package flipboard.activities;

import static flipboard.gui.section.ItemMenuTest.find;
import static flipboard.gui.section.ItemMenuTest.menu;
import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import flipboard.service.LoginFor;
import flipboard.service.StandInServer;
import flipboard.util.NavigationHelper;
import server.FlapServer;

/** Job 8: from an item's menu, like and unlike, flip it into a magazine, share it to another app. */
@RunWith(RobolectricTestRunner.class)
public class SocialActionsTest {

    /** Taps the view, or the nearest view above it that takes taps. */
    private static void tap(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    @Test
    public void likeUnlikeFlipAndShareFromTheItemMenu() throws Exception {
        FlapServer server = StandInServer.start();
        String ada = String.valueOf(LoginFor.user("ada", "lovelace42").uid);
        SectionActivity activity = Robolectric.buildActivity(SectionActivity.class, NavigationHelper.createSectionIntent(
                RuntimeEnvironment.getApplication(), "flipboard/topic%2Ftechnology", "test")).setup().visible().get();

        menu(activity, "tech-02", activity.getString(flipboard.app.R.string.like_button));
        idleUntil("the like", () -> server.likes("tech-02").contains(ada));
        menu(activity, "tech-02", activity.getString(flipboard.app.R.string.like_button_checked));
        idleUntil("the unlike", () -> !server.likes("tech-02").contains(ada));

        // Flip: the item menu's "add to magazine" opens the flip sheet; a tap on Ada's magazine flips the item into it.
        menu(activity, "tech-02", activity.getString(flipboard.app.R.string.action_sheet_add_to_magazine));
        idleUntil("the flip sheet", () -> find(activity.getBottomSheetLayout(), "Ada's Engines") != null);
        tap(find(activity.getBottomSheetLayout(), "Ada's Engines"));
        idleUntil("the flip", () -> ((List<?>) server.magazines(Long.parseLong(ada)).get(0).get("items")).get(0).equals("tech-02"));

        // Share: the sheet lists the apps that take a text; the chosen one gets the item's title and link.
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.NewNote");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(notes).nonLocalizedLabel = "Notes";
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(notes, filter);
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
}
