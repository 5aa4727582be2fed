package flipboard.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import flipboard.app.AppInfo;
import flipboard.app.FlipboardApplication;
import flipboard.experiments.Features;
import flipboard.service.FlipboardManager;
import flipboard.service.GlobalPrefs;
import server.FlapServer;

/**
 * The app's start (README): Robolectric hosts the app as its manifest declares it, so the
 * Application's constructor, attachBaseContext and onCreate run; the stand-in server runs and the app is
 * pointed at it before its deferred start-up work runs; this prints what was set up, then launches
 * LaunchActivity as a tap on the launcher icon does and follows each activity that is started, printing
 * each screen's name and visible texts and saving a PNG of it as target/start-N-Name.png. Where a screen
 * waits for the user, the start takes the step a new user takes ({@link #userStep}).
 * Not a test (the name matches none of surefire's patterns); run it with
 * {@code mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        FlipboardApplication app = (FlipboardApplication) RuntimeEnvironment.getApplication();
        FlipboardApplication.awaitReady();
        FlapServer server = FlapServer.start();
        SharedPreferences prefs = GlobalPrefs.getGlobalSharedPrefs();
        prefs.edit().putString("server_baseurl", server.url()).putString("adserver_baseurl", server.url()).commit();
        ShadowLooper.idleMainLooper();
        System.out.println("stand-in server:  " + server.url());
        System.out.println("== News Reader started in Robolectric ==");
        System.out.println("application:      " + app.getClass().getName());
        System.out.println("FlipboardManager: " + FlipboardManager.instance + " (app id " + FlipboardManager.instance.appId + ")");
        System.out.println("device type:      " + AppInfo.getDeviceType());
        System.out.println("version:          " + AppInfo.versionString() + " (" + AppInfo.INSTANCE.getAppVersion() + ")");
        System.out.println("screen:           " + AppInfo.INSTANCE.getScreenInfo());
        System.out.println("firstLaunchTime:  " + prefs.getLong("firstLaunchTime", 0L));
        System.out.println("lastLaunched:     " + prefs.getString("lastLaunchedVersion", null));
        System.out.println("list group:       " + prefs.getString("pref_key_follow_discovery_insert", "0")
                + " -> list " + (Features.listEnabled ? "on" : "off") + ", treatment " + Features.listTreatment);
        followScreens(server);
        server.stop();
    }

    private static void followScreens(FlapServer server) throws Exception {
        Class<?> launch;
        try {
            launch = Class.forName("flipboard.activities.LaunchActivity");
        } catch (ClassNotFoundException e) {
            System.out.println("(LaunchActivity is not built yet: the Application alone was started)");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), launch.getName());
        for (int screen = 1; intent != null && screen <= 8; screen++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
            settle(server);
            report(screen, activity);
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent == null && userStep(activity)) {
                settle(server);
                intent = shadowOf(activity).getNextStartedActivity();
            }
            if (intent != null && intent.getComponent() == null) {
                System.out.println("   -> " + intent + " (outside the app)");
                intent = null;
            }
        }
    }

    /** The step a new user takes on a screen that waits for one; false where there is none. */
    private static boolean userStep(Activity activity) {
        return false;
    }

    /** Runs the main looper until the server has had no new request for half a second. */
    private static void settle(FlapServer server) throws InterruptedException {
        int seen = -1;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 500) {
            ShadowLooper.idleMainLooper();
            int now = server.requests().size();
            if (now != seen) {
                seen = now;
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
    }

    private static void report(int screen, Activity activity) throws Exception {
        List<String> texts = new ArrayList<>();
        View root = activity.getWindow().getDecorView();
        collectTexts(root, texts);
        String name = activity.getClass().getSimpleName();
        System.out.println("-- screen " + screen + ": " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
        for (String text : texts) {
            System.out.println("   " + text);
        }
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            new File("target").mkdirs();
            String file = "target/start-" + screen + "-" + name + ".png";
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   [" + file + "]");
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
