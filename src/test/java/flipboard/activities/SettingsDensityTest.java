/*
 * Opens SettingsDensityActivity for a user switched in from the shared server, and drives its list
 * rows and choice dialogs. open clicks a row and returns the latest dialog after the main looper
 * idles. choose then clicks one entry of that dialog, and footer reads a row's footer text from a
 * view built by the adapter. Tests check the footers, the section's stored prominence type and the
 * user's state on the server.
 */
package flipboard.activities;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.StandInServer;
import flipboard.service.User;
import server.FlapServer;

/** A density chosen in the settings is stored where the section screens read it, and listed. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDensityTest {
    /**
     * The section whose own density is set; the activity receives it as the sid extra.
     */
    private static final String SPORTS = "flipboard/topic%2Fsports";

    private static AlertDialog open(SettingsDensityActivity activity, int row) {
        ListView rows = activity.findViewById(R.id.settings_listview);
        // Builds the row's view from the adapter and clicks it, passing the row as both position
        // and id.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        // Idling the main looper lets the click show its dialog before getLatestDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(SettingsDensityActivity activity, int row, int choice) {
        AlertDialog dialog = open(activity, row);
        dialog.getListView().performItemClick(dialog.getListView().getAdapter().getView(choice, null, dialog.getListView()), choice, choice);
        idleUntil("the choice", () -> true);
    }

    private static String footer(SettingsDensityActivity activity, int row) {
        ListView rows = activity.findViewById(R.id.settings_listview);
        return ((TextView) rows.getAdapter().getView(row, null, rows).findViewById(R.id.settings_click_row_footer)).getText().toString();
    }

    @Test
    public void aChosenDensityIsStoredAndListed() {
        FlapServer server = StandInServer.shared();
        long uid = server.uid("grace");
        User user = new User(String.valueOf(uid));
        FlipboardManager.instance.switchUser(user);
        // The Section is taken only once the state holds it, so the assertions below see the
        // activity's changes on that same object.
        user.refresh(true);
        idleUntil("the user's state", () -> user.getSection(SPORTS) != null);
        Section sports = user.getSection(SPORTS);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsDensityActivity.class).putExtra("sid", SPORTS);
        SettingsDensityActivity activity = Robolectric.buildActivity(SettingsDensityActivity.class, intent).setup().get();
        // Row 1 is the density for every section and row 2 is this section's own; before any
        // choice they read Smart and Same as everywhere.
        assertEquals("Smart", footer(activity, 1));
        assertEquals("Same as everywhere", footer(activity, 2));

        // Everywhere: more stories a page, kept in the user's state on the server too.
        choose(activity, 1, 1);
        assertEquals(Section.HIGH_DENSITY, sports.getProminenceOverrideType());
        assertEquals("More stories a page", footer(activity, 1));
        idleUntil("the server's state", () -> server.userState(uid).contains("\"prominenceOverrideType\":\"highDensity\""));

        // The section alone: fewer, larger stories, saved with the section.
        choose(activity, 2, 3);
        assertEquals(Section.LOW_DENSITY, sports.tocSection.getProminenceOverrideType());
        assertEquals(Section.LOW_DENSITY, sports.getProminenceOverrideType());
        assertEquals("Fewer, larger stories", footer(activity, 2));
        // The adapter has no item at index 3.
        assertTrue(activity.adapter.getItemAt(3) == null);
    }

    @Test
    public void aStoredHighDensityShowsChecked() {
        FlapServer server = StandInServer.shared();
        User user = new User(String.valueOf(server.uid("ada")));
        FlipboardManager.instance.switchUser(user);
        user.refresh(true);
        idleUntil("the user's state", () -> user.getUserState().state.data.prominenceOverrideType != null);

        // No sid extra is passed here, and row 1, the global density, still reads the stored
        // value.
        SettingsDensityActivity activity = Robolectric.buildActivity(SettingsDensityActivity.class).setup().get();
        assertEquals("More stories a page", footer(activity, 1));
        // The checked entry is index 1, the same entry the test above chooses for high density.
        assertEquals(1, open(activity, 1).getListView().getCheckedItemPosition());
    }
}
