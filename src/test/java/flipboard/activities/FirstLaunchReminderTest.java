package flipboard.activities;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import flipboard.app.R;

/** Job 2: on the first launch's cover, "sign in" opens the login screen; leaving schedules the reminder. */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchReminderTest {

    @Test
    public void leavingSchedulesTheReminderAndSignInOpensTheLoginScreen() {
        ActivityController<FirstLaunchCategoryPickerActivity> controller = FirstLaunchTest.openCover();
        FirstLaunchCategoryPickerActivity cover = controller.get();
        TextView signIn = cover.findViewById(R.id.first_launch_cover_swipe_or_sign_in);
        signIn.performClick();
        Intent login = shadowOf(cover).getNextStartedActivityForResult().intent;
        assertEquals(AccountLoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("extra_sign_in", false));

        controller.pause().stop().destroy();
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        idleUntil("the reminder", () -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        Intent reminder = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("flipboard.receivers.FirstLaunchReminderReceiver", reminder.getComponent().getClassName());
    }
}
