package flipboard.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import flipboard.activities.WebViewActivity;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.StandInServer;
import server.FlapServer;

/**
 * Job 1: push registration after login, each kind of push shown, tapped, or dropped when expired, and the registration
 * taken off at a sign-out.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    final Application app = RuntimeEnvironment.getApplication();


    Notification shown(int id) {
        for (android.service.notification.StatusBarNotification n : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            if (n.getId() == id) {
                return n.getNotification();
            }
        }
        return null;
    }

    Intent push(String uid, String alert) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("uid", uid).putExtra("alert", alert)
                .putExtra("actionURL", "flipboard://showSection/flipboard%2Ftopic%252Fscience");
    }

    @Test
    public void registrationReachesTheServerAndPushesShowByKind() throws Exception {
        FlapServer server = StandInServer.start();
        List<Object> heard = new CopyOnWriteArrayList<>();
        FlipboardManager.instance.login("ada", "lovelace42", (manager, status, message) -> heard.add(status));
        StandInServer.idleUntil("the login", () -> heard.contains(FlipboardManager.LoginStatus.SUCCEEDED));
        long uid = server.uid("ada");

        // The GCM library's broadcast started the app's service with the registration id.
        Intent[] registration = new Intent[1];
        StandInServer.idleUntil("the registration", () -> (registration[0] = shadowOf(app).getNextStartedService()) != null);
        String regId = registration[0].getStringExtra("registration_id");
        Robolectric.buildIntentService(FlipboardGCMIntentService.class, registration[0]).create().handleIntent();
        StandInServer.idleUntil("the id at the server", () -> server.pushTokens(uid).contains(regId));
        // A web page stays open meanwhile (its screen made before the pushes load any image).
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebView webView = web.findViewById(flipboard.app.R.id.web_view);

        // Text (small image kind): shown under a new id, and a tap opens its link in the URL handler.
        int id = flipboard.notifications.Notification2.nextId;
        Robolectric.buildIntentService(FlipboardGCMIntentService.class, push(String.valueOf(uid), "A new story")).create().handleIntent();
        StandInServer.idleUntil("the text push", () -> shown(id) != null);
        Notification text = shown(id);
        assertEquals("A new story", text.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(text.contentIntent).getSavedIntent();
        assertEquals("flipboard://showSection/flipboard%2Ftopic%252Fscience", tap.getDataString());
        assertEquals("flipboard.service.FlipboardUrlHandler", tap.getComponent().getClassName());
        FlipboardManager.getPreferences().edit().putBoolean("first_launch_done", true).commit();
        // The tap opens the section and takes the notification away.
        FlipboardUrlHandler handler = Robolectric.buildActivity(FlipboardUrlHandler.class, tap).setup().get();
        Intent section = shadowOf(handler).getNextStartedActivity();
        assertEquals("flipboard.activities.SectionActivity", section.getComponent().getClassName());
        assertEquals("flipboard/topic%2Fscience", section.getStringExtra("sid"));
        assertNull(shown(id));

        // Large image: the picture shows when expanded.
        File png = new File(app.getCacheDir(), "large.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.buildIntentService(FlipboardGCMIntentService.class,
                push(String.valueOf(uid), "With a picture").putExtra("largeImage", "file://" + png.getAbsolutePath())).create().handleIntent();
        StandInServer.idleUntil("the large image push", () -> shown(id + 1) != null);
        assertNotNull(shown(id + 1).extras.get(Notification.EXTRA_PICTURE));

        // Grouped: two follows stack under id 1 with a line each.
        for (String name : new String[]{"Grace", "Alan"}) {
            Robolectric.buildIntentService(FlipboardGCMIntentService.class, push(String.valueOf(uid), null)
                    .putExtra("group", "{\"type\":\"followedYou\",\"actor\":{\"uid\":7,\"name\":\"" + name + "\"}}")).create().handleIntent();
        }
        StandInServer.idleUntil("the grouped push", () -> shown(1) != null && shown(1).number == 2);
        assertEquals(2, shown(1).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        assertEquals("Alan is now following you and 1 more", shown(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Expired: not shown; another user's push: not shown either.
        int next = flipboard.notifications.Notification2.nextId;
        Robolectric.buildIntentService(FlipboardGCMIntentService.class, push(String.valueOf(uid), "Too late")
                .putExtra("expireAt", String.valueOf(System.currentTimeMillis() - 1000))).create().handleIntent();
        Robolectric.buildIntentService(FlipboardGCMIntentService.class, push("42", "Not for you")).create().handleIntent();
        StandInServer.idleUntil("both handled", () -> flipboard.notifications.Notification2.nextId == next + 1);
        assertNull(shown(next));
        // Shown: the large image and the group; the tapped one went.
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size() == 2);

        // Signing out from the web page's link takes the id off the server for Ada, also when the request goes out
        // after the sign-out has ended, as it may on a busy device.
        TestScheduler io = new TestScheduler();
        RxJavaHooks.setOnIOScheduler(scheduler -> io);
        try {
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "flipboard:request-app-sign-out"));
        } finally {
            RxJavaHooks.setOnIOScheduler(null);
        }
        io.triggerActions();
        StandInServer.idleUntil("the id gone from the server", () -> !server.pushTokens(uid).contains(regId));
    }
}
