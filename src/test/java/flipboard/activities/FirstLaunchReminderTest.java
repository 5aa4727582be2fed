/*
 * A Robolectric test of the first launch's cover screen. It first checks that the sign-in link
 * opens the login screen for a result. It then destroys the cover, takes the alarm this schedules,
 * checks its trigger time and repeat interval, and fires it to check the notification it posts.
 */
package flipboard.activities;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import flipboard.app.R;

/**
 * On the first launch's cover, "sign in" opens the login screen; leaving schedules the reminder, which
 * shows its notification when the alarm goes off after the configured delay.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchReminderTest {

    @Test
    public void leavingSchedulesTheReminderThatShowsItsNotificationAndSignInOpensTheLoginScreen() {
        // The controller is kept so the test can later drive the cover through pause, stop and
        // destroy.
        ActivityController<FirstLaunchCategoryPickerActivity> controller = FirstLaunchTest.openCover();
        FirstLaunchCategoryPickerActivity cover = controller.get();
        TextView signIn = cover.findViewById(R.id.first_launch_cover_swipe_or_sign_in);
        signIn.performClick();
        Intent login = shadowOf(cover).getNextStartedActivityForResult().intent;
        assertEquals(AccountLoginActivity.class.getName(), login.getComponent().getClassName());
        // The login intent must carry the sign-in flag set to true; the lookup's default of false
        // makes a missing flag fail.
        assertTrue(login.getBooleanExtra("extra_sign_in", false));

        // Leaving the cover is what schedules the reminder, so the alarm is only looked for after
        // destroy.
        controller.pause().stop().destroy();
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        idleUntil("the reminder", () -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        // The alarm's pending intent must target the reminder receiver by class name.
        Intent reminder = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("flipboard.receivers.FirstLaunchReminderReceiver", reminder.getComponent().getClassName());

        // config.json: first after 5400 s, then every 86400 s
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // Time left until the alarm, measured on the elapsed-realtime clock. The bounds allow up
        // to 60 s between scheduling and this check; for example, a 10 s gap gives 5390000 ms,
        // which passes.
        long left = alarm.triggerAtTime - SystemClock.elapsedRealtime();
        assertTrue("goes off in " + left + " ms", left > 5340_000L && left <= 5400_000L);
        // 86400000 ms is the 86400 s repeat interval, one day.
        assertEquals(86400_000L, alarm.interval);
        // Firing the alarm delivers its broadcast, and the receiver then posts the notification
        // asynchronously, so the next step waits for it.
        shadowOf(alarms).fireAlarm(alarm);
        NotificationManager notifications = (NotificationManager) cover.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder's notification is looked up by id 4.
        idleUntil("the reminder's notification", () -> shadowOf(notifications).getNotification(4) != null);
        Notification shown = shadowOf(notifications).getNotification(4);
        assertEquals(cover.getString(R.string.first_launch_after_smartlink_message), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
