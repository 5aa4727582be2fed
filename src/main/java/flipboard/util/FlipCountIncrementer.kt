/*
 * Adds the number of pulses in each received batch, cast to a list, to the stored flip count, read
 * and written through the shared preferences.
 */
package flipboard.util

import flipboard.service.FlipboardManager
import rx.functions.Action1

internal object FlipCountIncrementer : Action1<Any?> {

    override fun call(flipboardEvents: Any?) {
        val events = flipboardEvents as List<*>
        FlipboardManager.instance.preferences.edit().putInt(HappyUserPrefs.flipsKey,
                FlipboardManager.instance.preferences.getInt(HappyUserPrefs.flipsKey, 0) + events.size).apply()
    }
}
