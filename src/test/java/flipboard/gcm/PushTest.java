package flipboard.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import flipboard.activities.SectionActivity;
import flipboard.activities.WebViewActivity;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.Section;
import flipboard.service.StandInServer;
import server.FlapServer;

/**
 * Push registration after login, each kind of push shown, tapped, or dropped when expired, and the registration
 * taken off at a sign-out.
 */
@RunWith(RobolectricTestRunner.class)
// The app's Flap client keeps the first test's server, so the test that registers runs first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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

    /** Whether a picture from the image loader shows on the screen (the loader hands pictures over in batches, after a short delay). */
    static boolean pictureShows(Activity activity) {
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        return pictureShows(activity.getWindow().getDecorView());
    }

    static boolean pictureShows(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && ((ImageView) view).getDrawable().getClass().getName().equals("com.squareup.picasso.PicassoDrawable")) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (pictureShows(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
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

        // Large image, before any screen has shown: the picture shows when expanded.
        int id = flipboard.notifications.Notification2.nextId;
        File png = new File(app.getCacheDir(), "large.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.buildIntentService(FlipboardGCMIntentService.class,
                push(String.valueOf(uid), "With a picture").putExtra("largeImage", "file://" + png.getAbsolutePath())
                        .putExtra("actionURL", "flipboard://showSection/flipboard%2Ftopic%252Fsports")).create().handleIntent();
        StandInServer.idleUntil("the large image push", () -> shown(id) != null);
        assertNotNull(shown(id).extras.get(Notification.EXTRA_PICTURE));
        // The screens after it show their images: a web page (Ada's avatar, the default one), kept open meanwhile, ...
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebView webView = web.findViewById(flipboard.app.R.id.web_view);
        assertNotNull(((ImageView) web.findViewById(flipboard.app.R.id.avatar)).getDrawable());
        // ... the section that a tap on the notification opens (taking the notification away), ...
        Intent tap = shadowOf(shown(id).contentIntent).getSavedIntent();
        assertEquals("flipboard://showSection/flipboard%2Ftopic%252Fsports", tap.getDataString());
        assertEquals("flipboard.service.FlipboardUrlHandler", tap.getComponent().getClassName());
        FlipboardManager.getPreferences().edit().putBoolean("first_launch_done", true).commit();
        FlipboardUrlHandler handler = Robolectric.buildActivity(FlipboardUrlHandler.class, tap).setup().get();
        Intent section = shadowOf(handler).getNextStartedActivity();
        assertEquals("flipboard.activities.SectionActivity", section.getComponent().getClassName());
        assertEquals("flipboard/topic%2Fsports", section.getStringExtra("sid"));
        assertNull(shown(id));
        SectionActivity sectionScreen = Robolectric.buildActivity(SectionActivity.class, section).setup().visible().get();
        StandInServer.idleUntil("the section's images", () -> pictureShows(sectionScreen));
        // ... and the home, opened at that section once Ada has made it a favorite.
        flipboard.io.MessageBus.INSTANCE.addFavorite2(new Section("flipboard/topic%2Fsports", "topic", "Sports", "flipboard", null, false), "test").toBlocking().first();
        FlipboardManager.getPreferences().edit().putInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 3).commit();
        HomeCarouselActivity home = Robolectric.buildActivity(HomeCarouselActivity.class, HomeCarouselActivity.createIntent(app, "startup",
                new HomeCarouselActivity.NavigationTarget.SectionTarget("flipboard/topic%2Fsports"))).setup().visible().get();
        StandInServer.idleUntil("the home's images", () -> pictureShows(home));

        // Text (small image kind): shown under a new id.
        Robolectric.buildIntentService(FlipboardGCMIntentService.class, push(String.valueOf(uid), "A new story")).create().handleIntent();
        StandInServer.idleUntil("the text push", () -> shown(id + 1) != null);
        assertEquals("A new story", shown(id + 1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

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
        // Shown: the text and the group; the tapped one went.
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size() == 2);

        // Signing out from the web page's link takes the id off the server for Ada, also when the request goes out
        // after the sign-out has ended, as it may on a busy device.
        StandInServer.withIoHeldBack(() ->
                assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "flipboard:request-app-sign-out")));
        StandInServer.idleUntil("the id gone from the server", () -> !server.pushTokens(uid).contains(regId));
    }

    @Test
    public void theNextFollowAfterOneSwipedAwayBehindAnotherPushShowsAlone() throws Exception {
        StandInServer.start();
        String uid = FlipboardManager.instance.getUser().uid;
        flipboard.notifications.NotificationHelper.dismissNotification(app, 1);
        Robolectric.buildIntentService(FlipboardGCMIntentService.class, push(uid, null)
                .putExtra("group", "{\"type\":\"followedYou\",\"actor\":{\"uid\":7,\"name\":\"Grace\"}}")).create().handleIntent();
        Robolectric.buildIntentService(FlipboardGCMIntentService.class, push(uid, "A new story")).create().handleIntent();
        StandInServer.idleUntil("both pushes", () -> shown(1) != null && shown(flipboard.notifications.Notification2.nextId - 1) != null);

        // The user swipes the follow away: the next follow is shown on its own.
        shown(1).deleteIntent.send();
        StandInServer.idleUntil("the follow gone", () -> shown(1) == null);
        Robolectric.buildIntentService(FlipboardGCMIntentService.class, push(uid, null)
                .putExtra("group", "{\"type\":\"followedYou\",\"actor\":{\"uid\":8,\"name\":\"Alan\"}}")).create().handleIntent();
        StandInServer.idleUntil("the next follow", () -> shown(1) != null);
        assertEquals("Alan is now following you", shown(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
