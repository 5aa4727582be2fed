package flipboard.gui.section.header;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.service.StandInServer;
import flipboard.service.User;
import server.FlapServer;

/** Job 7: a changed address goes to the server, which stores it; the header then shows it. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmEmailHeaderTest {

    private static String accountEmail() {
        return FlipboardManager.instance.getUser().getAccount("flipboard").userService.getEmail();
    }

    private static ConfirmEmailHeaderView header(FlipboardActivity activity) {
        ConfirmEmailHeaderView header = (ConfirmEmailHeaderView) LayoutInflater.from(activity).inflate(R.layout.confirm_email_header, null);
        header.setActivity(activity);
        return header;
    }

    @Test
    public void aNewAddressIsStoredAndShownAndABadOneRefused() {
        FlapServer server = StandInServer.start();
        long uid = server.uid("grace");
        FlipboardManager.instance.switchUser(new User(String.valueOf(uid)));
        FlipboardManager.instance.getUser().refreshUserInfo(null);
        idleUntil("the account", () -> FlipboardManager.instance.getUser().getAccount("flipboard") != null);
        FlipboardActivity activity = Robolectric.buildActivity(FlipboardActivity.class).setup().get();
        ConfirmEmailHeaderView header = header(activity);
        activity.setContentView(header);
        assertEquals("grace@example.com", header.emailEditTextView.getText().toString());

        header.emailEditTextView.setText(" grace@navy.example ");
        header.confirmButtonView.performClick();
        idleUntil("the account's new address", () -> "grace@navy.example".equals(accountEmail()));
        assertEquals("grace@navy.example", server.email(uid));
        assertNotNull(activity.c().findFragmentByTag("confirm_success_dialog"));
        assertEquals("grace@navy.example", header(activity).emailEditTextView.getText().toString());

        header.emailEditTextView.setText("not an address");
        header.confirmButtonView.performClick();
        idleUntil("the refusal", () -> activity.c().findFragmentByTag("error_dialog") != null);
        assertEquals("grace@navy.example", server.email(uid));
    }
}
