/*
 * Checks how one first-launch listener, observing several refreshing sections, ends the launch.
 * Each test marks the sections as updating under the listener and ends them one by one. It then
 * drains the main looper so that posted work runs before the asserts. If one section ends with
 * items, even after an empty one has ended, the activity must finish with no dialog. If every
 * section ends empty, exactly one dialog must show and the activity keeps running.
 */
package flipboard.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import flipboard.activities.FlipboardActivity;
import flipboard.json.JsonParser;
import flipboard.model.FeedItem;
import flipboard.service.Section;

/** The first sections' refresh ends the first launch once, with the home or with the failure dialog. */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchHelperTest {
    /**
     * A fully set-up activity, so that isFinishing() and the dialogs it shows can be checked.
     */
    final FlipboardActivity activity = Robolectric.buildActivity(FlipboardActivity.class).setup().get();

    /** Starts the sections' refresh under one first-launch listener. */
    static void refreshing(FirstLaunchHelper.FirstLaunchListener listener, Section... sections) {
        for (Section section : sections) {
            // The observer is added before the update flag is set, so the listener sees each
            // section start updating.
            section.addObserver(listener);
            section.setUpdateInProgress(true);
        }
    }

    static Section section(String topic) {
        // %2F is an encoded slash, which gives remote ids such as flipboard/topic%2Ffood.
        return new Section("flipboard/topic%2F" + topic, "topic", topic, "flipboard", null, false);
    }

    @Test
    public void anEmptySectionBeforeOneWithItemsStillOpensTheHome() {
        Section empty = section("empty");
        Section food = section("food");
        refreshing(new FirstLaunchHelper.FirstLaunchListener(activity), empty, food);
        empty.setUpdateInProgress(false);
        // The items are set before the update ends, so they are present when the section reports
        // that it is done.
        food.items = Collections.singletonList(JsonParser.fromJson("{\"id\":\"food-1\",\"type\":\"post\",\"title\":\"Bread\"}", FeedItem.class));
        food.setUpdateInProgress(false);
        // Without draining the looper, the asserts would run before anything the listener posted
        // to the main thread.
        ShadowLooper.idleMainLooper();
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sectionsThatAllEndEmptyShowOneFailureDialog() {
        Section first = section("first");
        Section second = section("second");
        refreshing(new FirstLaunchHelper.FirstLaunchListener(activity), first, second);
        first.setUpdateInProgress(false);
        // Both sections end without items, yet the two endings must still give only one dialog.
        second.setUpdateInProgress(false);
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(activity.isFinishing());
    }
}
