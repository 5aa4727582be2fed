/*
 * Boots TestActivity under Robolectric against the server from StandInServer.start() and checks
 * both toolbars by searching their view trees with find. The first-launch preference must be
 * written before the activity is built, because the follow-button check depends on it. The
 * sidebar's Test entry is clicked and the looper drained before the toast text is read.
 */
package flipboard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import flipboard.app.R;
import flipboard.gui.FollowButton;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.service.FlipboardManager;
import flipboard.service.StandInServer;

/** The test screen opens with its two toolbars; the extra "Test" item toasts. */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    /**
     * Depth-first, pre-order search. A view matches when its content description equals the given
     * string, or when it is a TextView whose text does. Children are tried in index order and the
     * first match is returned; null means no view in the subtree matched.
     */
    private static View find(View view, String text) {
        if (text.equals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void opensWithBothToolbarsAndTheTestItemToasts() {
        StandInServer.start();
        // Past the first launch: toolbars show their follow button only then.
        FlipboardManager.getPreferences().edit().putBoolean("first_launch_done", true).commit();
        TestActivity activity = Robolectric.buildActivity(TestActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TestActivity.class)).setup().visible().get();

        FLToolbar main = activity.findViewById(R.id.toolbar);
        assertEquals(View.VISIBLE, main.getFollowButton().getVisibility());
        assertEquals("259206932", FollowButton.Companion.getSection(main.getFollowButton()).tocSection.getRemoteid());
        assertNotNull("the options menu's Test item", find(main, "Test"));

        FLToolbar sidebar = activity.findViewById(R.id.toolbar1);
        assertNotNull(find(sidebar, "Hello! This is going to be really long now"));
        assertNotNull(find(sidebar, "World"));
        View test = find(sidebar, "Test");
        // performClick returns true only when a click listener is attached, so this also proves
        // the item is wired to an action.
        assertTrue(test.performClick());
        // Drains the main looper so work posted by the click runs before the latest toast is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Clicked Test", ShadowToast.getTextOfLatestToast());
    }
}
