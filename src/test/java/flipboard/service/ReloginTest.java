/*
 * Runs two sign-in flows against the server. In the first, a service token is expired, the section
 * screen asks to sign in again, and the result goes back to the section screen by hand through
 * receiveResult. The sign-in screen then opens the section again and its items load. The second
 * test recreates the sign-in screen while the Google sign-in activity is showing, then delivers
 * that activity's result to the new instance. Tests run in name order, as the class comment says,
 * because the first one's server stays in use.
 */
package flipboard.service;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.google.android.gms.auth.api.signin.SignInActivity;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import flipboard.activities.SectionActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.util.NavigationHelper;
import server.FlapServer;

/** A service whose sign-in expired asks to sign in again; after the sign-in the section opens again and loads. */
@RunWith(RobolectricTestRunner.class)
// The app's Flap client keeps the first test's server, so the test whose section loads runs first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReloginTest {
    /**
     * Remote id of a list on the service whose token is expired, with the slash URL-encoded.
     */
    static final String FRIENDS = "facebook/list%2Fgrace-friends";

    /**
     * Builds the section screen from the navigation intent and makes it visible so that its
     * dialogs can be shown.
     */
    private static SectionActivity open() {
        return Robolectric.buildActivity(SectionActivity.class, NavigationHelper.createSectionIntent(
                RuntimeEnvironment.getApplication(), FRIENDS, "test")).setup().visible().get();
    }

    @Test
    public void anExpiredSignInAsksToSignInAgainAndTheSignInLetsTheSectionLoad() {
        FlapServer server = StandInServer.start();
        long uid = server.uid("grace");
        LoginFor.user("grace", "hopper1906");
        // Expired before the screen opens, so the section's first load meets the expired sign-in.
        server.expireToken(uid, "facebook");

        SectionActivity activity = open();
        idleUntil("the sign-in-again dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("relogin") != null);
        // Rate prompts are held back while the sign-in-again dialog is up.
        assertTrue(FlipboardManager.instance.getSuppressRateDialog());
        AlertDialogFragment dialog = (AlertDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("relogin");
        assertEquals("Sign in to Facebook again", dialog.title);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button click on the main looper.
        ShadowLooper.idleMainLooper();

        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ServiceLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // Started for a result with request code 200, and asked to open the section again after
        // success.
        assertEquals(200, login.requestCode);
        assertEquals("facebook", login.intent.getStringExtra("service"));
        assertTrue(login.intent.getBooleanExtra("viewSectionAfterSuccess", false));

        // The login screen signs in with the service (its stand-in's token) and answers RESULT_OK.
        ServiceLoginActivity signIn = Robolectric.buildActivity(ServiceLoginActivity.class, login.intent).setup().get();
        // The sign-in screen finishes once it has signed in.
        idleUntil("the facebook sign-in", signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // Hands the sign-in result to the section screen, as the framework would.
        shadowOf(activity).receiveResult(login.intent, shadowOf(signIn).getResultCode(), null);
        // After the result the rate prompts are allowed again, and the old section screen
        // finishes.
        assertFalse(FlipboardManager.instance.getSuppressRateDialog());
        assertTrue(activity.isFinishing());

        // The sign-in screen opened the section that asked again.
        Intent next = shadowOf(signIn).getNextStartedActivity();
        // The section id travels as the "sid" extra.
        assertEquals(FRIENDS, next.getStringExtra("sid"));
        SectionActivity again = Robolectric.buildActivity(SectionActivity.class, next).setup().visible().get();
        Section section = again.getSection();
        // Waits until an item from the list's feed is in the section.
        idleUntil("the section's items", () -> section.findItemById("fb-friends-01") != null);
    }

    @Test
    public void theGoogleSignInAnsweredAfterTheScreenTurnedStillSignsIn() {
        StandInServer.start();
        LoginFor.user("grace", "hopper1906");
        ActivityController<ServiceLoginActivity> screen = Robolectric.buildActivity(ServiceLoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ServiceLoginActivity.class).putExtra("service", "google")).setup();
        // Captures the Google sign-in intent before the screen is recreated.
        ShadowActivity.IntentForResult google = shadowOf(screen.get()).getNextStartedActivityForResult();
        // The device turns while Google's screen is up; its answer comes to the screen made anew.
        screen.recreate();
        // Builds the sign-in activity from that intent and passes its result code and data to the
        // new screen instance.
        SignInActivity account = Robolectric.buildActivity(SignInActivity.class, google.intent).setup().get();
        shadowOf(screen.get()).receiveResult(google.intent, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
        // screen.get() now returns the recreated instance, which must finish with RESULT_OK.
        idleUntil("the google sign-in", screen.get()::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
    }
}
