package flipboard.remoteservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import flipboard.service.FlipboardManager;
import flipboard.service.StandInServer;
import server.FlapServer;

/** Another app asks for the signed-in user; an anonymous user gives an empty cursor. */
@RunWith(RobolectricTestRunner.class)
public class UserContentProviderTest {
    @Test
    public void givesTheSignedInUserAndNothingForAnAnonymousOne() {
        FlapServer server = StandInServer.start();
        UserContentProvider provider = Robolectric.setupContentProvider(UserContentProvider.class, "flipboard.auth");
        Uri uri = Uri.parse("content://flipboard.auth/user");
        // Before any login the cursor has no rows.
        assertEquals(0, provider.query(uri, null, null, null, null).getCount());

        List<Object> heard = new CopyOnWriteArrayList<>();
        // The callback records each status it hears; the wait also requires both tokens to be
        // stored.
        FlipboardManager.instance.login("ada", "lovelace42", (manager, status, message) -> heard.add(status));
        StandInServer.idleUntil("the login and its tokens",
                () -> heard.contains(FlipboardManager.LoginStatus.SUCCEEDED) && FlipboardManager.instance.getAccessToken() != null
                        && FlipboardManager.instance.getRefreshToken() != null);
        Cursor c = provider.query(uri, null, null, null, null);
        assertTrue(c.moveToFirst());
        String uid = String.valueOf(server.uid("ada"));
        assertEquals("ada", c.getString(c.getColumnIndex("username")));
        assertEquals("Ada Lovelace", c.getString(c.getColumnIndex("displayName")));
        // The magazine count comes back as the string "1".
        assertEquals("1", c.getString(c.getColumnIndex("numberOfMagazine")));
        assertEquals(uid, c.getString(c.getColumnIndex("uid")));
        // A uid of 7, for example, gives "at-7-seed" and "rt-7-seed".
        assertEquals("at-" + uid + "-seed", c.getString(c.getColumnIndex("accessToken")));
        assertEquals("rt-" + uid + "-seed", c.getString(c.getColumnIndex("refreshToken")));
    }
}
