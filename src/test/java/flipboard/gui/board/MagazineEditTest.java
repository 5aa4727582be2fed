package flipboard.gui.board;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import flipboard.app.R;
import flipboard.create_magazine.CreateCustomMagazineActivity;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.EditTextDialog;
import flipboard.model.Magazine;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.StandInServer;
import flipboard.service.User;
import flipboard.toolbox.usage.UsageEvent;
import server.FlapServer;

/** A magazine made from the profile (name and description), edited and deleted in its dialogs; the server's list follows. */
@RunWith(RobolectricTestRunner.class)
public class MagazineEditTest {

    /** Taps the row of the action sheet shown last whose title is the given text. */
    private static void tapSheetRow(String text) {
        // Only the latest dialog is searched, so this must run right after the sheet appears; the
        // click goes to the found label's parent, the row, not to the TextView itself.
        View row = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertNotNull("sheet row " + text, row);
        ((View) row.getParent()).performClick();
    }

    /**
     * Depth-first search that checks a view before its children, and children in index order,
     * returning the first TextView whose text equals the given string; null when nothing matches.
     */
    private static View find(View view, String text) {
        // contentEquals compares against any CharSequence the TextView holds, such as a Spanned,
        // where String.equals would not match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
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

    private static void okEdit(HomeCarouselActivity home, String text) {
        // The fragment may not be attached yet, so the wait comes before the cast; the positive
        // button then submits whatever text was set, including an empty string.
        idleUntil("the edit dialog", () -> home.getSupportFragmentManager().findFragmentByTag("edit_dialog") != null);
        EditTextDialog dialog = (EditTextDialog) home.getSupportFragmentManager().findFragmentByTag("edit_dialog");
        dialog.getEditText().setText(text);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void createEditAndDeleteChangeTheServersList() {
        FlapServer server = StandInServer.start();
        // The server's numeric id for the name becomes the signed-in user's id, passed as a
        // string.
        long uid = server.uid("grace");
        FlipboardManager.instance.switchUser(new User(String.valueOf(uid)));
        // Written before the home is built, so the activity reads these values during setup; 3 is
        // stored as given.
        FlipboardManager.getPreferences().edit().putBoolean("first_launch_done", true)
                .putInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 3).commit();
        HomeCarouselActivity home = Robolectric.buildActivity(HomeCarouselActivity.class,
                HomeCarouselActivity.createIntent(RuntimeEnvironment.getApplication(), "startup", null)).setup().get();
        // The header page does not exist right after setup, so the test waits until the adapter
        // holds one before clicking inside it.
        idleUntil("the profile page", () -> home.homeCarouselPagerAdapter.getHeaderPage() != null);

        // The profile's create button offers the kinds of magazine; the collecting one opens the form.
        home.homeCarouselPagerAdapter.getHeaderPage().findViewById(R.id.magazine_grid_floating_action_button).performClick();
        tapSheetRow(home.getString(R.string.make_a_magazine_for_collecting_title));
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // The form must be started for a result with request code 1338; the same intent and the
        // form's result are handed back to the home further down.
        assertEquals(1338, started.requestCode);
        CreateCustomMagazineActivity create = Robolectric.buildActivity(CreateCustomMagazineActivity.class, started.intent).setup().get();
        // Fields are reached by position in the first child of the content view: 0 is the title, 1
        // the description and 3 the submitting button; index 2 is left alone.
        LinearLayout fields = (LinearLayout) ((ViewGroup) create.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText("Gardens");
        ((EditText) fields.getChildAt(1)).setText("Green things");
        ((Button) fields.getChildAt(3)).performClick();
        // The server list is read only after the form finishes, and the new magazine is expected
        // at index 0.
        idleUntil("the new magazine", create::isFinishing);
        assertEquals("Gardens", server.magazines(uid).get(0).get("title"));
        assertEquals("Green things", server.magazines(uid).get(0).get("description"));

        // Back on the home, the new magazine's settings open; an empty title is refused, a new one is saved.
        shadowOf(home).receiveResult(started.intent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        // Delivering the form's result makes the home show the new magazine's settings sheet,
        // whose edit-title row is tapped here.
        tapSheetRow(home.getString(R.string.magazine_editing_edit_title));
        okEdit(home, "");
        // After OK with an empty title the edit fragment is still added, so the next okEdit finds
        // and reuses the same dialog.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("edit_dialog").isAdded());
        okEdit(home, "Gardens and parks");
        idleUntil("the edit", () -> "Gardens and parks".equals(server.magazines(uid).get(0).get("title")));
        assertEquals("Green things", server.magazines(uid).get(0).get("description"));
        // Counts edit requests over the whole run: the refused empty title sent none, and the
        // rename sent exactly one.
        assertEquals("only the named title went out", 1, server.requests().stream().filter(r -> r.contains("/curator/editMagazine")).count());

        // The settings again (as the profile grid's tile menu opens them): delete asks first, then the magazine goes.
        Magazine magazine = FlipboardManager.instance.getUser().getMagazines().get(0);
        // The section is built from the magazine's stored fields, so the settings sheet can be
        // opened directly without navigating the profile grid.
        Section section = FlipboardManager.instance.getUser().findOrCreateSection(magazine.remoteid, magazine.feedType, magazine.title, magazine.service, magazine.imageURL);
        MagazineDialogs.showMagazineSettings(home, section, magazine, UsageEvent.MethodEventData.overflow_menu, "profile");
        tapSheetRow(home.getString(R.string.action_sheet_delete_section));
        idleUntil("the delete dialog", () -> home.getSupportFragmentManager().findFragmentByTag("delete_magazine_dialog") != null);
        // Deletion goes through a confirmation fragment tagged delete_magazine_dialog; only its
        // positive button sends the request, after which the test waits for an empty list.
        Dialog confirm = ((AlertDialogFragment) home.getSupportFragmentManager().findFragmentByTag("delete_magazine_dialog")).getDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the delete", () -> server.magazines(uid).isEmpty());
    }
}
