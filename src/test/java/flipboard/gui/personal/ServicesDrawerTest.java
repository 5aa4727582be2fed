package flipboard.gui.personal;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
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

import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.ReadLaterSignOutActivity;
import flipboard.activities.ServiceListActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.activities.SettingsActivity;
import flipboard.app.R;
import flipboard.gui.ContentDrawerView;
import flipboard.model.ContentDrawerListItem;
import flipboard.service.FlipboardManager;
import flipboard.service.LoginFor;
import flipboard.service.StandInServer;
import server.FlapServer;

/**
 * Jobs 1 and 2: the accounts drawer lists accounts and services by name, opens a service's lists and a section; a read-later
 * account signs in with a password and out; the settings' own account entry signs the user out.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesDrawerTest {

    /** The drawer as the settings' accounts entry opens it, once services.json has filled it. */
    private static ListView openDrawer() {
        // setup() runs create, start and resume, so the settings content view exists before its
        // children are read.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().get();
        ViewGroup list = (ViewGroup) settings.getContentView();
        // The last child of the settings content view is taken to be the accounts entry, so a
        // change to the settings row order changes which screen opens here.
        list.getChildAt(list.getChildCount() - 1).performClick();
        // The click only records an intent on the shadow, so the host has to be built from it;
        // visible() attaches the window so the fragment's view is created.
        GenericFragmentActivity host = Robolectric.buildActivity(GenericFragmentActivity.class, shadowOf(settings).getNextStartedActivity()).setup().visible().get();
        ServicesDrawerFragment drawer = (ServicesDrawerFragment) host.getSupportFragmentManager().findFragmentByTag("fragment");
        // The adapter fills asynchronously from the server, so this polls until it has at least
        // one row; a list read earlier would be empty.
        idleUntil("the services", () -> drawer.adapter.getCount() > 0);
        return (ListView) drawer.getView();
    }

    private static List<String> rows(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every position is read as a list item, so the header rows come back as titles too,
            // and the expected lists below include them.
            ContentDrawerListItem item = (ContentDrawerListItem) ((flipboard.gui.DiscoveryAdapter) list.getAdapter()).getListItem(i);
            titles.add(item.getTitle());
        }
        return titles;
    }

    private static Activity click(ListView list, int position) {
        // A null view is passed, with the position given as both position and id; the list's
        // context is the host activity, whose shadow records anything the click starts.
        list.performItemClick(null, position, position);
        return (Activity) list.getContext();
    }

    @Test
    public void drawerListsAccountsThenServicesAndAnAccountOpensItsListsAndASection() {
        StandInServer.start();
        LoginFor.user("grace", "hopper1906");
        ListView list = openDrawer();
        // Connected accounts sit under the first header and the others under the add header, so
        // position 1 is the first connected account and position 2 the second.
        assertEquals(List.of("Your accounts", "Facebook", "Pocket", "Add an account", "Twitter", "The New York Times", "Instapaper"), rows(list));

        Intent lists = shadowOf(click(list, 1)).getNextStartedActivity();
        ServiceListActivity serviceList = Robolectric.buildActivity(ServiceListActivity.class, lists).setup().visible().get();
        ContentDrawerView drawerView = (ContentDrawerView) serviceList.getSupportFragmentManager().findFragmentByTag("service_list").getView();
        // Polls for exactly one list; the service's lists arrive asynchronously after the activity
        // is visible.
        idleUntil("facebook's lists", () -> drawerView.adapter.getCount() == 1);
        assertEquals("Grace's friends", drawerView.adapter.getItems().get(0).getTitle());
        assertEquals("Facebook", String.valueOf(serviceList.getToolbar().getTitle()));

        drawerView.listView.performItemClick(null, 0, 0);
        Intent section = shadowOf(serviceList).getNextStartedActivity();
        assertEquals("flipboard.activities.SectionActivity", section.getComponent().getClassName());
        // The slash inside the section id is percent-encoded, and the next line shows that opening
        // the list item also added that section to the user.
        assertEquals("facebook/list%2Fgrace-friends", section.getStringExtra("sid"));
        assertTrue(FlipboardManager.instance.getUser().findSectionById("facebook/list%2Fgrace-friends") != null);
    }

    @Test
    public void signingOutOfAReadLaterAccountRemovesItAtTheServerAndFromTheDrawer() {
        FlapServer server = StandInServer.start();
        // The server-side uid is read so the user info the server keeps can be queried after each
        // dialog choice.
        long uid = server.uid("grace");
        LoginFor.user("grace", "hopper1906");
        ListView list = openDrawer();

        Intent account = shadowOf(click(list, 2)).getNextStartedActivity();
        assertEquals(ReadLaterSignOutActivity.class.getName(), account.getComponent().getClassName());
        assertEquals("pocket", account.getStringExtra("account_id"));
        ReadLaterSignOutActivity signOut = Robolectric.buildActivity(ReadLaterSignOutActivity.class, account).setup().visible().get();
        assertEquals("Pocket", String.valueOf(signOut.getToolbar().getTitle()));
        signOut.findViewById(R.id.read_later_sign_out).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling keeps the account.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // idleMainLooper runs the work the button posted, so the server check after it sees the
        // outcome of the cancel.
        ShadowLooper.idleMainLooper();
        // After the cancel, the server still lists exactly one read-later service for the user.
        assertEquals(1, ((List<?>) server.userInfo(uid).get("myReadLaterServices")).size());

        signOut.findViewById(R.id.read_later_sign_out).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The test pins the exact result code the sign-out screen sets before finishing.
        assertEquals(10, shadowOf(signOut).getResultCode());
        assertTrue(signOut.isFinishing());
        idleUntil("the removal at the server", () -> ((List<?>) server.userInfo(uid).get("myReadLaterServices")).isEmpty());
        // The removed service leaves the connected group and reappears among the services under
        // the add header, so the whole expected row order changes.
        idleUntil("the drawer without the account", () -> rows(list).equals(List.of("Your accounts", "Facebook", "Add an account", "Twitter", "The New York Times", "Pocket", "Instapaper")));
    }

    @Test
    public void theSettingsOwnAccountEntrySignsOutOnceConfirmed() {
        StandInServer.start();
        LoginFor.user("grace", "hopper1906");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ViewGroup list = (ViewGroup) settings.getContentView();
        // The second-to-last settings child is the user's own account row, and it shows the user's
        // display name.
        View own = list.getChildAt(list.getChildCount() - 2);
        assertEquals("Grace Hopper", ((TextView) own).getText().toString());
        own.performClick();
        ServiceListActivity account = Robolectric.buildActivity(ServiceListActivity.class, shadowOf(settings).getNextStartedActivity()).setup().visible().get();
        // The negative button is pressed first. The assertFalse on the next pass proves the cancel
        // left the screen open, and only the positive press leads to the finish checked after the
        // loop.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            account.getToolbar().getMenu().performIdentifierAction(R.id.menu_sign_out, 0);
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Both passes must show the sign-out confirmation message from resources, so each menu
            // action opens a fresh dialog.
            assertEquals(settings.getString(R.string.confirm_sign_out_msg_flipboard), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            assertFalse(account.isFinishing());
            dialog.getButton(button).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertTrue(account.isFinishing());
        // After a confirmed sign-out, the manager's current user has uid "0".
        assertEquals("0", FlipboardManager.instance.getUser().uid);
    }

    /**
     * Only the password changes between calls; the username field always gets the same address
     * before the login button is tapped.
     */
    private static void submit(Activity signIn, String password) {
        ((EditText) signIn.findViewById(R.id.account_login_username)).setText("grace@example.com");
        ((EditText) signIn.findViewById(R.id.account_login_password)).setText(password);
        signIn.findViewById(R.id.account_login_button).performClick();
    }

    @Test
    public void anInstapaperAccountSignsInWithItsPasswordAndItsRowOpensItsSignOut() {
        StandInServer.start();
        LoginFor.user("grace", "hopper1906");
        ListView list = openDrawer();
        // The row is found by its title rather than a fixed position, then clicked to get the
        // login intent it starts.
        Intent login = shadowOf(click(list, rows(list).indexOf("Instapaper"))).getNextStartedActivity();
        ServiceLoginActivity signIn = Robolectric.buildActivity(ServiceLoginActivity.class, login).setup().visible().get();
        assertEquals("Instapaper", ((TextView) signIn.findViewById(R.id.account_login_title)).getText().toString());
        TextView error = signIn.findViewById(R.id.account_login_error);
        submit(signIn, "wrong");
        // The error view becomes visible asynchronously after the server rejects the password, and
        // the activity stays open.
        idleUntil("the message", () -> error.getVisibility() == View.VISIBLE);
        assertEquals("The password you entered for grace@example.com is incorrect.", error.getText().toString());
        assertFalse(signIn.isFinishing());
        submit(signIn, "readlater1906");
        idleUntil("the sign-in", signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // Once signed in, the account joins the connected group after the existing one and leaves
        // the group under the add header.
        idleUntil("the drawer with the account", () -> rows(list).equals(List.of("Your accounts", "Facebook", "Pocket", "Instapaper", "Add an account", "Twitter", "The New York Times")));

        // Position 3 is now the new connected account, and its row leads to sign-out rather than
        // to login.
        Intent account = shadowOf(click(list, 3)).getNextStartedActivity();
        assertEquals(ReadLaterSignOutActivity.class.getName(), account.getComponent().getClassName());
        assertEquals("instapaper", account.getStringExtra("account_id"));
    }
}
