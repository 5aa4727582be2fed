package flipboard.gcm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import flipboard.service.FlipboardManager;
import flipboard.service.LoginFor;
import flipboard.service.StandInServer;
import server.FlapServer;

/**
 * The push registration id that GCM holds now is the one the server gets. Apart from PushTest: the app's push
 * manager keeps the context of the first test that signs in, so only the first test of a class sees GCM's registration.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theNextSignInUploadsTheNewIdThatGcmGaveMeanwhile() {
        FlapServer server = StandInServer.start();
        LoginFor.user("grace", "hopper1906");
        long uid = server.uid("grace");
        Intent[] registration = new Intent[1];
        StandInServer.idleUntil("the registration", () -> (registration[0] = shadowOf(app).getNextStartedService()) != null);
        Robolectric.buildIntentService(FlipboardGCMIntentService.class, registration[0]).create().handleIntent();
        String firstId = registration[0].getStringExtra("registration_id");
        StandInServer.idleUntil("the id at the server", () -> server.pushTokens(uid).contains(firstId));
        FlipboardManager.instance.logOut(null);
        StandInServer.idleUntil("the id gone from the server", () -> !server.pushTokens(uid).contains(firstId));

        // GCM hands the device a new id, as it does from time to time: the next sign-in uploads that one.
        Robolectric.buildIntentService(FlipboardGCMIntentService.class, new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", "local-gcm-new")).create().handleIntent();
        LoginFor.user("grace", "hopper1906");
        StandInServer.idleUntil("the new id at the server", () -> server.pushTokens(uid).equals(List.of("local-gcm-new")));
    }
}
