package flipboard.start;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import flipboard.app.AppInfo;
import flipboard.app.FlipboardApplication;
import flipboard.experiments.Features;
import flipboard.service.FlipboardManager;
import flipboard.service.GlobalPrefs;
import server.FlapServer;

/**
 * The app's start (README): Robolectric hosts the app as its manifest declares it, so the
 * Application's constructor, attachBaseContext and onCreate run; the stand-in server runs and the app is
 * pointed at it before its deferred start-up work runs; this prints what was set up.
 * Not a test (the name matches none of surefire's patterns); run it with
 * {@code mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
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
        server.stop();
    }
}
