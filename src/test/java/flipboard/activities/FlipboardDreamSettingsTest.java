/*
 * A Robolectric test of the daydream settings screen. It checks that the stored fetch mode starts
 * as wifi-only and opens the update dialog from row 1. It then picks choice 2 there and checks
 * that NEVER is stored and that the row's footer reads "Never".
 */
package flipboard.activities;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import flipboard.app.R;
import flipboard.gui.dialog.AlertDialogFragment;

/** Choosing when the daydream updates stores the choice, and the row shows it. */
@RunWith(RobolectricTestRunner.class)
public class FlipboardDreamSettingsTest {
    @Test
    public void choosingAFetchModeStoresItForTheDaydream() {
        FlipboardDreamSettings activity = Robolectric.buildActivity(FlipboardDreamSettings.class).setup().get();
        ListView list = activity.findViewById(R.id.settings_listview);
        // Measures and lays out the list so it has real rows before the item click.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Wifi-only is the mode stored before any choice is made.
        assertEquals(FlipboardDreamSettings.FetchMode.WIFI_ONLY, FlipboardDreamSettings.loadFetchMode());

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // The dialog fragment is committed asynchronously, so the looper runs before the fragment
        // is looked up by its tag.
        ShadowLooper.idleMainLooper();
        AlertDialogFragment dialog = (AlertDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("daydream_update");
        // Calls the dialog's listener directly with index 2, which maps to NEVER.
        dialog.listener.onItemSelected(dialog, 2);
        ShadowLooper.idleMainLooper();

        assertEquals(FlipboardDreamSettings.FetchMode.NEVER, FlipboardDreamSettings.loadFetchMode());
        // Builds row 1 anew, so its footer shows the choice as it is stored now.
        TextView footer = list.getAdapter().getView(1, null, list).findViewById(R.id.settings_click_row_footer);
        assertEquals("Never", footer.getText().toString());
    }
}
