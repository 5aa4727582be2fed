/*
 * Builds and submits one app-enter usage event for the given target id, adding the advertising id
 * and the limit-tracking flag when Google Play services supplies them.
 */
package flipboard.service

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import flipboard.toolbox.usage.UsageEvent
import java.io.IOException

internal class AdvertisingIdTracker(private val targetId: String) : Runnable {
    override fun run() {
        val testEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.app)
        testEvent.set(UsageEvent.CommonEventData.target_id, targetId)

        try {
            // This Play services call blocks, so it must not run on the main thread.
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.getInstance().context)
            // No ad info and both Play services failures flag a sections reload; an IOException is
            // only printed.
            if (adInfo == null) {
                FlipboardManager.flagSectionsReload()
            } else {
                testEvent.set("ads_tracking_id", adInfo.id)
                testEvent.set("limit_ads_tracking", adInfo.isLimitAdTrackingEnabled())
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: GooglePlayServicesNotAvailableException) {
            FlipboardManager.flagSectionsReload()
        } catch (e: GooglePlayServicesRepairableException) {
            FlipboardManager.flagSectionsReload()
        }
        // The pending activity name is used once: it becomes nav_from and is cleared so later
        // events do not repeat it.
        if(FlipboardManager.getPendingActivityName() != null) {
            testEvent.set(UsageEvent.CommonEventData.nav_from, FlipboardManager.getPendingActivityName())
            FlipboardManager.setPendingActivityName(null)
        }
        testEvent.submit()
    }
}
