package flipboard.service

import flipboard.app.R
import flipboard.gui.ToastUtil

/**
 * Shows the under-construction message through the lazily created router value, which must be a
 * ToastUtil.
 */
object ConstructionMessageRunnable : Runnable {
    override fun run() {
        val toast = FlipboardManager.lazyEventRouter.value as ToastUtil
        toast.setText(R.string.under_construction_msg)
        toast.show()
    }
}
