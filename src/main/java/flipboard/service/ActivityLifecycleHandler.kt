/*
 * Handles activity lifecycle events for the whole app, and only two kinds of event have any
 * effect. On a background event it leaves a crash breadcrumb, schedules a delayed network pause
 * and reports an exit usage event. That event carries the time spent since the last foreground,
 * and the app also releases its resources when no activity is left. On an activity-created event
 * it marks the app as in the foreground, resets network restrictions and stamps the foreground
 * time that the next exit report measures from. It then refreshes the user and favourites, and
 * fetches magazines at most once per configured interval.
 */
package flipboard.service

import flipboard.activities.FlipboardActivity
import flipboard.toolbox.ActivityEvents
import flipboard.toolbox.events.DefaultSubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.app.AppInfo
import flipboard.usage.FlipboardUsageManager
import flipboard.io.MessageBus
import flipboard.io.NetworkManager
import flipboard.util.HappyUserPrefs
import flipboard.util.ImageManager
import flipboard.util.Log2
import android.os.SystemClock
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.functions.Action1

internal object ActivityLifecycleHandler : Action1<Any?> {
    override fun call(o: Any?) {
        // The cast throws for anything that is not an ActivityEvent, so only that event type may
        // be sent to this action.
        val event = o as ActivityEvents.ActivityEvent
        if (event is ActivityEvents.ActivityEvent.BackgroundEvent) {
            // app has gone to the background
            FlipboardManager.instance.crashInfo.breadcrumbs.add("bg")
            val manager = FlipboardManager.instance
            val activity = event.activity as FlipboardActivity
            // RefreshAction runs once after a delay in seconds, taken from the wifi or the
            // non-wifi setting depending on the connection at this moment.
            Observable.timer(if (NetworkManager.instance.isOnWifi)
                setting.PauseNetworkAfterBackgroundedDelayWifi
            else
                setting.PauseNetworkAfterBackgroundedDelay, TimeUnit.SECONDS).subscribe(RefreshAction)

            FlipboardActivity.log.info("appBackground")
            val audioService = FlipboardManager.audioService
            audioService?.onAppBackground()

            val usageEvent = UsageEvent.create(UsageEvent.EventAction.exit,
                    UsageEvent.EventCategory.app)
            // FlipboardManager.lastFetchTime is stamped on each activity-created event. For
            // example, a stamp at 1,000,000 and a background event at 1,600,000 give 600,000 ms.
            // Only values from 0 up to, but not including, 43200000 ms are reported.
            val timeSinceLastRefresh = SystemClock.elapsedRealtime() - FlipboardManager.lastFetchTime
            if (timeSinceLastRefresh < 43200000L && timeSinceLastRefresh >= 0) {
                // valid engagement duration -> report
                usageEvent.set(UsageEvent.CommonEventData.time_spent, timeSinceLastRefresh)
            } else {
                Log2.logger.warning("time_spent on exit event is too high/low to be accurate")
                FlipboardUsageManager.logPerformanceType(UsageEvent.EventAction.unwanted, "invalid_time_spent_on_app_exit")
            }
            usageEvent.set(UsageEvent.CommonEventData.nav_from, activity.pageName)
            // With no activities left the event is typed "exit" and the user store is flushed and
            // images shut down. Otherwise it is only "background" and those resources stay alive.
            val isTruelyExiting = FlipboardActivity.getActivityCount() == 0
            usageEvent.set(UsageEvent.CommonEventData.type, if (isTruelyExiting) "exit" else "background")
            usageEvent.submit()
            if (isTruelyExiting) {
                manager.user.getStore().flush()
                ImageManager.shutdown()
            }
            ItemResolver.clear()
            com.mattprecious.telescope.TelescopeLayout.cleanUp(FlipboardManager.instance.telescopeContext)
        } else if (event is ActivityEvents.ActivityEvent.ActivityCreatedEvent) {
            AppInfo.getApplication().onEnterForeground()
            var pendingActivity = "fg"
            // The breadcrumb becomes "fg_" plus the pending activity name when one exists,
            // otherwise plain "fg".
            if (FlipboardManager.getPendingActivityName() != null) {
                pendingActivity = "fg_" + FlipboardManager.getPendingActivityName()!!
            }
            FlipboardManager.instance.crashInfo.breadcrumbs.add(pendingActivity)
            val manager = FlipboardManager.instance
            val activity = event.activity as FlipboardActivity
            val currentNavFrom = activity.pageName
            NetworkManager.instance.clearRestricted()

            if (!FlipboardManager.needsSectionsReload) {
                FlipboardManager.observableOnIo(AdvertisingIdTracker(currentNavFrom))
            }

            // This stamp is the start point that the background branch subtracts to get
            // time_spent.
            FlipboardManager.lastFetchTime = SystemClock.elapsedRealtime()
            HappyUserPrefs.recordAppLaunch()
            manager.user.refreshOnForeground()

            val now = SystemClock.elapsedRealtime() //to account for time the phone was asleep
            // MagazineFetchInterval is in seconds. With 3600, magazines are fetched only when more
            // than 3,600,000 ms have passed since lastRefreshTime, and the stamp then moves to
            // now.
            if (now - FlipboardManager.lastRefreshTime > setting.MagazineFetchInterval * 1000L) {
                manager.user.fetchMagazines()
                FlipboardManager.lastRefreshTime = now
            }

            MessageBus.refreshFavorites().subscribe(DefaultSubscriber())
        }
    }
}
