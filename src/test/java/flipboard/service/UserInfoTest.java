package flipboard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import server.FlapServer;

/** A user info refresh brings the user's services and magazines from the server. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {

    @Test
    public void refreshUpdatesServicesAndMagazines() {
        FlapServer server = StandInServer.start();
        FlipboardManager fm = FlipboardManager.instance;
        // Copy-on-write lists let the callbacks add entries while idleUntil's condition reads
        // them.
        List<Object> heard = new CopyOnWriteArrayList<>();
        List<Object> events = new CopyOnWriteArrayList<>();
        FlipboardManager.getAccountObservable().addObserver((manager, event, data) -> events.add(event));

        // The server knows no user "0": the refresh fails and changes nothing.
        fm.refreshUserInfo((manager, status, message) -> heard.add(status));
        StandInServer.idleUntil("the failure", () -> !heard.isEmpty());
        assertEquals(FlipboardManager.ResultStatus.FAILED, heard.get(0));

        heard.clear();
        // A User built from the server's uid for grace makes the next refresh ask for that user.
        fm.switchUser(new User(String.valueOf(server.uid("grace"))));
        fm.refreshUserInfo((manager, status, message) -> heard.add(status));
        StandInServer.idleUntil("the refresh", () -> heard.contains(FlipboardManager.ResultStatus.SUCCEEDED));
        User user = fm.getUser();
        assertTrue(user.isLoggedIn());
        assertTrue(user.isLoggedInToService("facebook"));
        assertTrue(user.getAccount("pocket").getMeta().isReadLaterService);
        assertTrue(events.contains(FlipboardManager.AccountEvent.ADD_ACCOUNT));
        assertTrue(events.contains(FlipboardManager.AccountEvent.FLIPBOARD_ACCOUNT_UPDATED));

        // A signed-in user's magazine fetch brings its magazines, kept in the users database too.
        fm.switchUser(new User(String.valueOf(server.uid("ada"))));
        // The wait on isLoggedIn lets ada's account load before the magazine fetch is asked for.
        fm.getUser().refreshUserInfo(null);
        StandInServer.idleUntil("ada's account", () -> fm.getUser().isLoggedIn());
        fm.getUser().fetchMagazines();
        StandInServer.idleUntil("the magazines", () -> fm.getUser().getMagazines().size() == 1);
        // A new User with the same uid reads the users database, so finding the magazine there
        // shows the fetch was stored, not only held in memory.
        assertEquals("auth/flipboard/magazine%2F5001", new User(fm.getUser().uid).getMagazines().get(0).remoteid);
    }
}
