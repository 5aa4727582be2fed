/*
 * Drives the login screen under Robolectric against the server returned by StandInServer.start().
 * The tests cover password login, a sign-out followed by a different user, the Facebook and Google
 * buttons, and the phone login both cancelled and answered. Each test starts the server and logs
 * out first, then opens the screen from a plain FlipboardActivity through openLogin and acts on
 * its views. It then waits with idleUntil for the screen to finish or show its error, and compares
 * the current user's uid with the uid the server holds for the expected account.
 */
package flipboard.activities;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.accountkit.ui.AccountKitActivity;
import com.google.android.gms.auth.api.signin.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.service.StandInServer;
import flipboard.util.LoginHelper;
import server.FlapServer;

/** Jobs 1 and 2: log in on the login screen with a password, or with a provider's stand-in; after a sign-out, as another user. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountLoginTest {

    /**
     * Starts the screen the way the app does, then takes the intent the source activity recorded
     * as started and checks that it targets AccountLoginActivity. It builds the activity from that
     * same intent, so the screen receives the extras set by start().
     */
    private static AccountLoginActivity openLogin(FlipboardActivity from) {
        AccountLoginActivity.start(from, true, "test");
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(AccountLoginActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(AccountLoginActivity.class, started).setup().visible().get();
    }

    /**
     * Fills both fields and taps the login button; the outcome arrives asynchronously, so callers
     * wait with idleUntil afterwards.
     */
    private static void submit(AccountLoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.account_login_username)).setText(username);
        ((EditText) login.findViewById(R.id.account_login_password)).setText(password);
        login.findViewById(R.id.account_login_button).performClick();
    }

    /**
     * Draws the decor view into an ARGB_8888 bitmap of the view's size and writes it as a PNG to
     * target/<name>.png, creating the folder first if needed.
     */
    static void screenshot(Activity activity, String name) throws Exception {
        View v = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void passwordLoginClosesTheScreenWithTheServersUserAndAWrongOneStays() throws Exception {
        FlapServer server = StandInServer.start();
        // Logging out leaves the signed-out user, whose uid the loop below expects to be "0".
        FlipboardManager.instance.logOut(null);
        FlipboardActivity from = Robolectric.buildActivity(FlipboardActivity.class).setup().get();
        AccountLoginActivity login = openLogin(from);
        screenshot(login, "login-screen");
        TextView error = (TextView) login.findViewById(R.id.account_login_error);

        for (String password : new String[]{"", "wrong"}) {
            // Clearing the error before each try makes the wait see the message for this
            // submission, not the one left from the previous password.
            error.setText(null);
            submit(login, "ada", password);
            idleUntil("the error", () -> error.getVisibility() == View.VISIBLE && error.getText().length() > 0);
            // An empty password and a wrong one both get the same server message, and both leave
            // the screen open and the user signed out.
            assertEquals("The password you entered for ada is incorrect.", error.getText().toString());
            assertFalse(login.isFinishing());
            assertEquals("0", FlipboardManager.instance.getUser().uid);
        }

        submit(login, "ada", "lovelace42");
        idleUntil("the screen to close", login::isFinishing);
        ShadowActivity shadow = shadowOf(login);
        // The right password finishes the screen with RESULT_OK, flags in the result that an
        // existing account was used, and makes the server's uid for the account the current user.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(shadow.getResultIntent().getBooleanExtra("logged_into_existing_account", false));
        assertEquals(String.valueOf(server.uid("ada")), FlipboardManager.instance.getUser().uid);
    }

    @Test
    public void afterASignOutTheSavedCredentialWaitsForThePickAndAnotherUserSignsIn() {
        FlapServer server = StandInServer.start();
        FlipboardManager.instance.logOut(null);
        FlipboardActivity from = Robolectric.buildActivity(FlipboardActivity.class).setup().get();
        AccountLoginActivity first = openLogin(from);
        submit(first, "ada", "lovelace42");
        // Waits until the first login has finished, so the sign-out that follows undoes a
        // completed login.
        idleUntil("ada's sign-in", first::isFinishing);

        FlipboardManager.instance.logOut(null);
        AccountLoginActivity login = openLogin(from);
        // After the sign-out the username field opens empty, so the previous account is not
        // prefilled.
        assertEquals("", ((EditText) login.findViewById(R.id.account_login_username)).getText().toString());
        submit(login, "grace", "hopper1906");
        idleUntil("grace's sign-in", login::isFinishing);
        assertEquals(String.valueOf(server.uid("grace")), FlipboardManager.instance.getUser().uid);
    }

    @Test
    public void providersSignInAsTheServersUserForTheLocalAccount() {
        FlapServer server = StandInServer.start();
        FlipboardManager.instance.logOut(null);
        FlipboardActivity from = Robolectric.buildActivity(FlipboardActivity.class).setup().get();

        // Facebook: the local account is the one the server holds for Grace.
        AccountLoginActivity login = openLogin(from);
        login.findViewById(R.id.account_login_facebook).performClick();
        // Tapping the Facebook button is enough to finish the screen, and it signs in as the
        // server's account for the second user name.
        idleUntil("the Facebook login", login::isFinishing);
        assertEquals(String.valueOf(server.uid("grace")), FlipboardManager.instance.getUser().uid);

        // Google: the sign-in screen answers, the server makes a user for the new account.
        FlipboardManager.instance.logOut(null);
        AccountLoginActivity second = openLogin(from);
        second.findViewById(R.id.account_login_google).performClick();
        // The Google button starts SignInActivity for a result. The test builds that activity from
        // the same intent and hands its result code and data back to the login screen, as the
        // system does on return.
        Intent signIn = shadowOf(second).getNextStartedActivityForResult().intent;
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        Activity google = Robolectric.buildActivity(SignInActivity.class, signIn).setup().get();
        shadowOf(second).receiveResult(signIn, shadowOf(google).getResultCode(), shadowOf(google).getResultIntent());
        idleUntil("the Google login", second::isFinishing);
        assertEquals(String.valueOf(server.uid("google200000000000001")), FlipboardManager.instance.getUser().uid);
    }

    @Test
    public void thePhoneLoginOpensItsScreenACancelKeepsTheLoginScreenAndAnAnswerSignsIn() {
        FlapServer server = StandInServer.start();
        FlipboardManager.instance.logOut(null);
        FlipboardActivity from = Robolectric.buildActivity(FlipboardActivity.class).setup().get();
        AccountLoginActivity login = openLogin(from);

        // Cancelled on the phone screen: the login screen stays, with no error.
        login.signInManager.startLogin(LoginHelper.LoginService.facebookaccountkit, false, false, "test");
        Intent phone = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(AccountKitActivity.class.getName(), phone.getComponent().getClassName());
        // A cancel with no data must neither finish the login screen nor show an error.
        shadowOf(login).receiveResult(phone, Activity.RESULT_CANCELED, null);
        assertFalse(login.isFinishing());
        assertEquals(View.GONE, login.findViewById(R.id.account_login_error).getVisibility());

        // Answered: the server makes a user for the phone account, and the screen closes.
        login.signInManager.startLogin(LoginHelper.LoginService.facebookaccountkit, false, false, "test");
        phone = shadowOf(login).getNextStartedActivityForResult().intent;
        // This time the test builds the phone screen from its intent and returns that screen's own
        // result, after which the server creates a user for the phone account.
        Activity accountKit = Robolectric.buildActivity(AccountKitActivity.class, phone).setup().get();
        shadowOf(login).receiveResult(phone, shadowOf(accountKit).getResultCode(), shadowOf(accountKit).getResultIntent());
        idleUntil("the phone login", login::isFinishing);
        assertEquals(String.valueOf(server.uid("facebookaccountkit400000000000001")), FlipboardManager.instance.getUser().uid);
    }
}
