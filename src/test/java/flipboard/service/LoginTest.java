/*
 * Logs in once with a wrong password and once with the right one, then logs out, checking the
 * app's user, preferences, token and account events after each step. The account observer is
 * registered before any login so that it sees the login event. Each login is waited on through its
 * callback.
 */
package flipboard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import server.FlapServer;

/** Log in with a username and password the server holds, and log out. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void loginMakesTheServersUserTheAppsUserAndLogOutReturnsToUserZero() {
        FlapServer server = StandInServer.start();
        FlipboardManager fm = FlipboardManager.instance;
        List<Object> events = new CopyOnWriteArrayList<>();
        // Records each account event so the login event can be checked afterwards.
        FlipboardManager.getAccountObservable().addObserver((manager, event, data) -> events.add(event));
        List<Object> heard = new CopyOnWriteArrayList<>();

        // This callback stores the status and the message, so two entries mean one answer has
        // come.
        fm.login("ada", "wrong", (manager, status, message) -> {
            heard.add(status);
            heard.add(message);
        });
        StandInServer.idleUntil("the failure", () -> heard.size() == 2);
        assertEquals(FlipboardManager.LoginStatus.FAILED, heard.get(0));
        assertEquals("The password you entered for ada is incorrect.", heard.get(1));
        // A failed login leaves the logged-out user, whose uid is "0".
        assertEquals("0", fm.getUser().uid);

        heard.clear();
        fm.login("ada", "lovelace42", (manager, status, message) -> heard.add(status));
        // Also waits for the access token, which is set after the success callback.
        StandInServer.idleUntil("the login and its token chain",
                () -> heard.contains(FlipboardManager.LoginStatus.SUCCEEDED) && fm.getAccessToken() != null);
        String uid = String.valueOf(server.uid("ada"));
        assertEquals(uid, fm.getUser().uid);
        assertEquals(uid, FlipboardManager.getPreferences().getString("uid", null));
        assertTrue(fm.getUser().isLoggedIn());
        assertTrue(events.contains(FlipboardManager.AccountEvent.FLIPBOARD_ACCOUNT_LOGGED_IN));
        // The token text is built from the uid; a uid of 7 gives "at-7-seed".
        assertEquals("at-" + uid + "-seed", fm.getAccessToken());

        fm.logOut(null);
        assertEquals("0", fm.getUser().uid);
        assertNull(FlipboardManager.getPreferences().getString("uid", null));
        assertNull(fm.getAccessToken());
        // A User made anew for the old uid finds no stored account for the app's own service.
        assertNull(new User(uid).getAccount("flipboard"));
    }
}
