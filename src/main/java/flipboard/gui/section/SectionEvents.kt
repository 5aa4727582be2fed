package flipboard.gui.section

import android.os.SystemClock
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.events.EventBus
import rx.Observable

/**
 * The usage counts of one visit to a section: flips, taps, the items seen, and the time spent
 * with the time paused taken out. The pages report each item they show here.
 */
class SectionEvents {
    var flipCount = 0
    var tapCount = 0
    val ungroupedItems: MutableCollection<FeedItem> = LinkedHashSet()
    /** The items whose impression was counted, so that each counts once. */
    val impressedItems: MutableSet<FeedItem> = HashSet()
    var startTime: Long = SystemClock.elapsedRealtime()
    var pauseStartTime: Long = 0
    var isPaused = false
    var pausedDuration: Long = 0
    var additionalTimeSpent: Long = 0

    fun onItemShown(section: Section, item: FeedItem) {
        ungroupedItems.add(item)
    }

    /** An item view showed one of its items (index: its place in the view, 0 for the view's own item). */
    @JvmOverloads
    fun trackItemDisplayed(section: Section, item: FeedItem, index: Int = 0) = onItemShown(section, item)

    /** Closes an open pause and adds its length to the time paused. */
    fun onResume() {
        if (isPaused) {
            pausedDuration += SystemClock.elapsedRealtime() - pauseStartTime
            isPaused = false
        }
    }

    fun layoutTimeSpent(): Long = SystemClock.elapsedRealtime() - startTime

    /** Time spent on a section's item outside its pages (a video, an ad), posted by those screens. */
    class TimeSpentEvent(@JvmField val source: Source, @JvmField val duration: Long) {
        constructor(section: Section, duration: Long) : this(Source(section.remoteId), duration)
    }

    /** Where a time-spent event comes from: a section, by its remote id. */
    class Source(@JvmField val remoteId: String?) {
        fun matches(section: Section): Boolean = remoteId != null && remoteId == section.remoteId
    }

    class TimeSpentEvents {
        private val bus = EventBus<TimeSpentEvent>()

        fun post(event: TimeSpentEvent) = bus.post(event)

        fun events(): Observable<TimeSpentEvent> = bus.asObservable()
    }

    companion object {
        @JvmField
        val timeSpentEvents = TimeSpentEvents()
    }
}
