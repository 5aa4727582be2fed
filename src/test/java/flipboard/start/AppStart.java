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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import flipboard.app.AppInfo;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.app.flipping.CoverViewBase;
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
        // the screens that started the one shown for a result, which they get when it finishes
        Deque<Activity> waiting = new ArrayDeque<>();
        for (int screen = 1; intent != null && screen <= 8; screen++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            Activity activity = controller.get();
            // as on a device, a screen that finishes in onCreate is never started
            if (!activity.isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
            settle(server);
            report(screen, activity);
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next == null && userStep(activity)) {
                settle(server);
                next = shadowOf(activity).getNextStartedActivityForResult();
            }
            while (next == null && activity.isFinishing() && !waiting.isEmpty()) {
                Activity caller = waiting.pop();
                System.out.println("   <- result " + shadowOf(activity).getResultCode() + " to " + caller.getClass().getSimpleName());
                shadowOf(caller).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                settle(server);
                activity = caller;
                next = shadowOf(caller).getNextStartedActivityForResult();
            }
            if (next != null && next.requestCode >= 0) {
                waiting.push(activity);
            }
            intent = next == null ? null : next.intent;
            if (intent != null && intent.getComponent() == null) {
                System.out.println("   -> " + intent + " (outside the app)");
                intent = null;
            }
        }
    }

    /** The step a new user takes on a screen that waits for one; false where there is none. */
    private static boolean userStep(Activity activity) {
        String name = activity.getClass().getSimpleName();
        if (name.equals("FirstLaunchCategoryPickerActivity")) {
            // continue past the cover to the categories, pick three, done
            ViewGroup content = activity.findViewById(android.R.id.content);
            ((CoverViewBase) content.getChildAt(0)).setCurrentViewIndex(1);
            ViewGroup grid = activity.findViewById(R.id.first_run_categories_grid);
            for (int i = 0; i < 3; i++) {
                grid.getChildAt(i).performClick();
                System.out.println("   (picks " + grid.getChildAt(i).getContentDescription() + ")");
            }
            System.out.println("   (taps done)");
            return activity.findViewById(R.id.first_run_done_button).performClick();
        } else if (name.equals("AccountLoginActivity")) {
            System.out.println("   (creates an account with Google)");
            return activity.findViewById(R.id.account_login_google).performClick();
        }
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
