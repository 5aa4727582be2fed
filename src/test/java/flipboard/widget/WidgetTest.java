package flipboard.widget;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Arrays;
import java.util.List;

import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.service.StandInServer;
import flipboard.service.User;
import server.FlapServer;

/** Placed widgets show the cover stories' items from the server, the alarm is set, a tap says widget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * The only titles a widget may show. WidgetSignInTest reuses this list together with title().
     */
    static final List<String> PICTURED = Arrays.asList("An underdog takes the cup", "Night trains are back");

    static String title(ShadowAppWidgetManager widgets, int id) {
        // Reads the widget_title text from the view rendered for widget id.
        return ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_title)).getText().toString();
    }

    @Test
    public void anUpdateFillsTheWidgetsWithCoverStoriesItems() {
        FlapServer server = StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // The user's id is the server's uid for "grace". Refreshing the info from the server is
        // what the next line waits on to see the user as logged in.
        FlipboardManager.instance.switchUser(new User(String.valueOf(server.uid("grace"))));
        FlipboardManager.instance.getUser().refreshUserInfo(null);
        idleUntil("the account", () -> FlipboardManager.instance.getUser().isLoggedIn());
        // The interval is stored in seconds: 3600 s × 1000 gives the 3600000 ms asserted below.
        FlipboardWidgetManager.getPreferences(app).edit().putInt("widget_updates", 3600).commit();

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int small = widgets.createWidget(FlipboardWidgetSmall.class, R.layout.widget_small);
        int medium = widgets.createWidget(FlipboardWidgetMedium.class, R.layout.widget_medium);
        // The cover stories come from the server; only items with a wide picture are shown.
        idleUntil("the cover stories' items", () -> FlipboardWidgetManager.getInstance().hasItems());
        // The 2 matches the two widgets placed above.
        assertEquals(2, FlipboardWidgetManager.getInstance().updateWidgets());
        idleUntil("the widgets' stories", () -> PICTURED.contains(title(widgets, small)) && PICTURED.contains(title(widgets, medium)));
        assertEquals(3600000L, FlipboardWidgetManager.getInstance().getUpdateInterval());

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Unwraps the next scheduled alarm's PendingIntent to the intent it will send.
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(FlipboardWidgetManager.AlarmReceiver.ACTION, alarm.getAction());

        // Clicking widget_root must start an activity whose intent names the widget size and
        // launch_from="widget".
        widgets.getViewFor(small).findViewById(R.id.widget_root).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertNotNull(tap);
        assertEquals("widget", tap.getStringExtra("launch_from"));
        assertEquals("small", tap.getStringExtra(FlipboardWidget.EXTRA_TYPE));
        // Even with null for its other three arguments, trackWidgetTap must remove the launch_from
        // extra, as the next line checks.
        FlipboardWidgetManager.trackWidgetTap(tap, null, null, null);
        assertTrue(!tap.hasExtra("launch_from"));
    }
}
