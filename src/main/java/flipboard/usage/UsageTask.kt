package flipboard.usage

import java.util.TimerTask

/**
 * Runs at midnight each day: a new day starts a new usage session, whose id carries the day.
 */
class UsageTask : TimerTask() {
    override fun run() {
        FlipboardUsageManager.refreshSessionId()
    }
}
