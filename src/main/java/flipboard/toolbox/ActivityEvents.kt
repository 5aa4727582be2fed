package flipboard.toolbox

import android.app.Activity
import android.app.Application
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import flipboard.app.AppInfo
import rx.Observable
import rx.subjects.PublishSubject

/**
 * The app's comings and goings: an [ActivityEvent.ActivityCreatedEvent] when an activity brings
 * the app to the front (the first one started while none was), and an
 * [ActivityEvent.BackgroundEvent] when the last started activity stops and the app is in the
 * background. Only the app's own screens (FlipboardActivity) count, as the events' handlers read
 * them as such; a plain activity such as the link handler passes unseen. Events come on the main thread.
 */
object ActivityEvents {
    sealed class ActivityEvent(@JvmField val activity: Activity) {
        class ActivityCreatedEvent(activity: Activity) : ActivityEvent(activity)
        class BackgroundEvent(activity: Activity) : ActivityEvent(activity)
    }

    private val subject = PublishSubject.create<ActivityEvent>().toSerialized()
    private var startedActivities = 0

    @JvmStatic
    val events: Observable<ActivityEvent> = subject

    /** Whether an activity of the app is started (the app is in front). */
    @JvmStatic
    fun isAppInForeground(): Boolean = startedActivities > 0

    @JvmStatic
    fun isActive(): Boolean = isAppInForeground()

    init {
        AppInfo.app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                if (activity is FlipboardActivity && startedActivities++ == 0) {
                    subject.onNext(ActivityEvent.ActivityCreatedEvent(activity))
                }
            }

            override fun onActivityStopped(activity: Activity) {
                if (activity is FlipboardActivity && --startedActivities == 0) {
                    subject.onNext(ActivityEvent.BackgroundEvent(activity))
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
