package flipboard.io

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import flipboard.app.R
import flipboard.notifications.Notification2
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import rx.Observable

/**
 * The cookies that the servers set, kept for this process and sent back to the hosts they match.
 */
class RemoteConfig : CookieJar {
    private val cookies = ArrayList<Cookie>()

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, received: List<Cookie>) {
        for (cookie in received) {
            cookies.removeAll { it.name() == cookie.name() && it.domain() == cookie.domain() && it.path() == cookie.path() }
            cookies.add(cookie)
        }
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        cookies.removeAll { it.expiresAt() < now }
        return cookies.filter { it.matches(url) }
    }

    /**
     * Shows the first-launch reminder (notification 4, which FirstLaunchReminderReceiver.cancelReminder takes down);
     * a tap opens the first-launch cover, which hears of it by its extra. It lives here because the receiver shows
     * it through this class (`RemoteConfig().show(context)`), which has no other notification.
     */
    fun show(context: Context) {
        object : Notification2(4) {
            override fun buildNotification(context: Context): Observable<Notification> {
                val intent = Intent(context, flipboard.activities.FirstLaunchCoverActivity::class.java)
                        .putExtra("extra_from_reminder_notification", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val text = context.getString(R.string.first_launch_after_smartlink_message)
                return Observable.just(NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.flipboard_status_bar)
                        .setColor(ContextCompat.getColor(context, R.color.brand_red))
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                        .build())
            }
        }.show(context)
    }
}
