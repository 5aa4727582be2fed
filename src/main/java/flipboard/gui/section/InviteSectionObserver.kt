/*
 * Waits for the section refresh started by InviteAcceptAction to end, then detaches itself and
 * posts the success dialog to the main thread.
 */
package flipboard.gui.section

import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.DataObservable

class InviteSectionObserver internal constructor(private val accept: InviteAcceptAction) : DataObservable<Section, Section.SectionMessageType, Any?> {
    override fun onChanged(observable: Section, message: Section.SectionMessageType, arg: Any?) {
        val section = observable as Section
        val msg = message as Section.SectionMessageType
        if (msg.isEndMessage()) {
            // Removing itself on the first end message keeps the dialog from showing more than
            // once.
            section.removeObserver(this)
            FlipboardManager.runOnMainThread { showAcceptSuccess(accept.activity, accept.invite) }
        }
    }
}
