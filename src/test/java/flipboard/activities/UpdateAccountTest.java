/*
 * Drives the edit-profile flow end to end. A PageboxView for the complete-profile pagebox is
 * hosted in a SettingsActivity, its button starts UpdateAccountActivity, and that activity is
 * built from the very intent the host started. The username is checked against the server as it
 * changes, which the test awaits through idleUntil before reading the helper text or the save
 * button's state. After saving, the result is confirmed on both sides: the server's user record
 * through profile, and the locally held flipboard account.
 */
package flipboard.activities;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import flipboard.app.R;
import flipboard.gui.section.item.PageboxView;
import flipboard.json.JsonParser;
import flipboard.model.SidebarGroup;
import flipboard.service.FlipboardManager;
import flipboard.service.LoginFor;
import flipboard.service.StandInServer;
import server.FlapServer;

/** The pagebox opens edit profile; a taken username is refused; a new name and username are saved at the server and in the profile. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAccountTest {

    @SuppressWarnings("unchecked")
    private static Map<String, Object> profile(FlapServer server, long uid) {
        // Reads the first entry of the user's myServices list from the server's user info. The
        // cast is unchecked because the record is a loosely typed map.
        return ((List<Map<String, Object>>) server.userInfo(uid).get("myServices")).get(0);
    }

    @Test
    public void editProfileRefusesATakenUsernameAndSavesTheNewNameAndUsername() {
        FlapServer server = StandInServer.start();
        long uid = server.uid("grace");
        // Signing in first lets the edit screen prefill from the account, which gives the name and
        // username asserted below.
        LoginFor.user("grace", "hopper1906");

        Activity host = Robolectric.buildActivity(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().get();
        PageboxView pagebox = new PageboxView(host);
        // Parsed into a SidebarGroup from JSON. The background image URL is built from
        // server.url(), so the request reaches the same server.
        pagebox.setPagebox(JsonParser.fromJson("{\"title\":\"Complete your profile\",\"description\":\"Tell people who you are.\",\"usageType\":\"profile\","
                + "\"pageboxHints\":{\"type\":\"pageboxCompleteProfile\",\"pageIndex\":2,\"backgroundImage\":\"" + server.url() + "/image/pagebox.png\"}}", SidebarGroup.class));
        pagebox.findViewById(R.id.education_button).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(UpdateAccountActivity.class.getName(), intent.getComponent().getClassName());

        UpdateAccountActivity edit = Robolectric.buildActivity(UpdateAccountActivity.class, intent).setup().visible().get();
        assertEquals("Grace Hopper", edit.nameEditText.getText().toString());
        assertEquals("grace", edit.usernameEditText.getText().toString());

        String taken = edit.getString(R.string.fl_account_reason_taken);
        edit.usernameEditText.setText("ada");
        idleUntil("the server's answer that ada is taken", () -> taken.equals(String.valueOf(edit.usernameEditText.getHelperText())));
        assertFalse(edit.actionBarButton.isEnabled());

        edit.nameEditText.setText("Grace B. Hopper");
        edit.usernameEditText.setText("amazinggrace");
        idleUntil("the server's answer that amazinggrace is free", () -> edit.actionBarButton.isEnabled());
        edit.actionBarButton.performClick();
        // The activity finishing marks the save as done; only then are the result code and the
        // stored values read.
        idleUntil("the save", edit::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("amazinggrace", profile(server, uid).get("screenname"));
        assertEquals("Grace B. Hopper", profile(server, uid).get("name"));
        assertEquals("amazinggrace", FlipboardManager.instance.getUser().getAccount("flipboard").getScreenName());
        assertEquals("Grace B. Hopper", FlipboardManager.instance.getUser().getAccount("flipboard").getName());
    }

}
