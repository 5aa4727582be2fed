/*
 * Creates a ToastUtil bound to the application context.
 */
package flipboard.service

import flipboard.gui.ToastUtil

internal object WidgetFactory : () -> ToastUtil {
    override fun invoke(): ToastUtil {
        return ToastUtil(FlipboardManager.appContext)
    }
}
