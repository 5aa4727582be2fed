/*
 * Drives a reminder notification for users who have not logged in. scheduleReminder sets an
 * AlarmManager alarm from config delays, onReceive handles each alarm, and cancelReminder removes
 * both the alarm and the notification. Schedule, receive and cancel all build their PendingIntent
 * with the same request code and target class, which is what lets cancellation find the scheduled
 * alarm. The work in onReceive and scheduleReminder runs on an IO thread under a partial wake lock
 * taken by runWithWakeLock. The number of reminders shown is kept in preferences and compared with
 * the configured maximum on each reminder alarm.
 */
package flipboard.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import flipboard.app.AppInfo;
import flipboard.model.ConfigSetting;
import flipboard.notifications.Notification2;
import flipboard.io.RemoteConfig;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ActivityEvents;
import flipboard.toolbox.usage.UsageEvent;

/**
 * Receives a pending intent. Upon start, it will:
 * <ol>
 * <li>Fetch config settings, check if we need to show the reminder and show it. If active.</li>
 * <li>Otherwise, it will cancel the alarm or corresponding, reflecting on the user actions (i.e, first time
 * launch reminder shown for X requested times via config settings)</li>
 * </ol>
 * <p/>
 * The setup of the alarm will be based on the parameters provided by the config file, as well.
 */
public class FirstLaunchReminderReceiver extends BroadcastReceiver {
	/**
	 * Value of EXTRA_ALARM_ACTION that marks a reminder alarm; onReceive ignores intents without
	 * the extra and does nothing for any other value.
	 */
	private static final String ACTION_ALARM_REMINDER = "action_alarm_reminder";

	/**
	 * Shared request code: an alarm can only be cancelled with a PendingIntent matching the one it
	 * was set with, and matching ignores extras, so this code plus the receiver class identifies
	 * the reminder.
	 */
	final static int REMINDER_REQUEST_CODE = 270101;
	private static final String EXTRA_ALARM_ACTION = "extra_alarm_action";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		runWithWakeLock(context, new Runnable() {
			@Override
			public void run() {
				String alarmAction = intent.getStringExtra(EXTRA_ALARM_ACTION);

				if (alarmAction == null) {
					// Not our action
					return;
				}
				final FlipboardManager fm = FlipboardManager.instance;
				final ConfigSetting config = fm.fetchConfig();

				// An app in the foreground counts as the overlay being visible, which suppresses
				// the reminder.
				boolean overlayShown = ActivityEvents.isAppInForeground();
				boolean userLoggedInFlipboard = fm.getUser().isLoggedIn();

				if (alarmAction.equals(ACTION_ALARM_REMINDER)) {
					int timesFirstLaunchShown = fm.getPreferences().getInt("pref_times_first_launch_reminder_shown", 0);

					// With FirstRunNotificationMaxTimes of 3, the reminder can show on alarms
					// while the stored count is 0, 1 and 2; at 3 this becomes false and the alarm
					// is cancelled below.
					boolean shouldShowReminder = timesFirstLaunchShown < config.FirstRunNotificationMaxTimes;

					// A reminder shows only when under the limit, logged out and not in the
					// foreground; failing any one of these cancels the alarm, so a user who logs
					// in gets no further reminders.
					if (shouldShowReminder && !userLoggedInFlipboard && !overlayShown) {
						FirstLaunchReminderReceiver.logEvent(UsageEvent.EventAction.trigger_notification);
						(new RemoteConfig()).show(context);
						// Increase already shown
						fm.getPreferences().edit().putInt("pref_times_first_launch_reminder_shown", timesFirstLaunchShown + 1)
								.apply();
					} else {
						// Reuses the received intent with REMINDER_REQUEST_CODE;
						// FLAG_CANCEL_CURRENT cancels the existing PendingIntent, and the alarm
						// manager then drops the alarm tied to it.
						PendingIntent pendingIntent = PendingIntent.getBroadcast(AppInfo.instance.getApplication(),
								REMINDER_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
						((AlarmManager) AppInfo.instance.getApplication().getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
					}
				}
			}
		});
	}

	public static void scheduleReminder(final Context context) {
		runWithWakeLock(context, new Runnable() {
			@Override
			public void run() {
				final FlipboardManager fm = FlipboardManager.instance;
				ConfigSetting configSetting = fm.fetchConfig();

				// Config delays are in seconds: an initial delay of 3600 becomes 3,600,000 ms,
				// added to the boot-relative clock below.
				long initialInterval = configSetting.FirstRunNotificationInitialDelay * 1000L;
				long intervalDuration = configSetting.FirstRunNotificationRepeatDelay * 1000L;

				Intent intent = new Intent(AppInfo.instance.getApplication(), FirstLaunchReminderReceiver.class);
				intent.putExtra(EXTRA_ALARM_ACTION, ACTION_ALARM_REMINDER);

				PendingIntent pendingIntent = PendingIntent.getBroadcast(AppInfo.instance.getApplication(),
						REMINDER_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);

				AlarmManager alarmManager = (AlarmManager) AppInfo.instance.getApplication()
						.getSystemService(Context.ALARM_SERVICE);

				// A repeat delay of zero or less schedules a single alarm; otherwise the alarm
				// repeats inexactly. ELAPSED_REALTIME does not wake the device, so an alarm that
				// falls due during sleep is delivered at the next wake.
				if (intervalDuration > 0) {
					// Repeating
					alarmManager.setInexactRepeating(
							AlarmManager.ELAPSED_REALTIME,
							SystemClock.elapsedRealtime() + initialInterval,
							intervalDuration,
							pendingIntent);
				} else {
					// Not repeating
					alarmManager.set(
							AlarmManager.ELAPSED_REALTIME,
							SystemClock.elapsedRealtime() + initialInterval,
							pendingIntent);
				}

				FirstLaunchReminderReceiver.logEvent(UsageEvent.EventAction.schedule_notification);
			}
		});
	}

	/**
	 * Cancel the alarm and clear the notification (if shown).
	 */
	public static void cancelReminder(Context context) {
		// This intent carries no EXTRA_ALARM_ACTION, which does not matter, because extras are
		// ignored when matching the scheduled PendingIntent.
		Intent intent = new Intent(AppInfo.instance.getApplication(), FirstLaunchReminderReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(AppInfo.instance.getApplication(), REMINDER_REQUEST_CODE,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) AppInfo.instance.getApplication().getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);

		Notification2.cancel(context, 4);
	}

	/**
	 * Records the pending activity name now and submits the click event on an IO thread, off the
	 * caller's thread.
	 */
	public static void onNotificationClicked() {
		FlipboardManager.instance.setPendingActivityName("reminder_notification");
		FlipboardManager.instance.observableOnIo(new Runnable() {
			@Override
			public void run() {
				FirstLaunchReminderReceiver.logEvent(UsageEvent.EventAction.click_notification);
			}
		});
	}

	/**
	 * The wake lock is acquired before the work is handed to the IO thread and released in
	 * finally, so it is freed even if the runnable throws, and the device stays awake until the
	 * work is done.
	 */
	private static void runWithWakeLock(final Context context, final Runnable runnable) {
		final PowerManager.WakeLock wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "FLIPBOARD");
		wakeLock.acquire();
		FlipboardManager.instance.observableOnIo(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} finally {
					wakeLock.release();
				}
			}
		});
	}

	/**
	 * All reminder events share the firstlaunch category and the type reminder; they differ only
	 * in action.
	 */
	static void logEvent(UsageEvent.EventAction action) {
		UsageEvent.create(action, UsageEvent.EventCategory.firstlaunch)
				.set(UsageEvent.CommonEventData.type, "reminder")
				.submit();
	}
}
