/*
 * Decides whether system fonts are used: never from Lollipop on; earlier, when no language list is
 * set or it holds the default locale's language.
 */
package flipboard.service

import android.os.Build
import java.util.Locale

internal object SystemFontCheck : () -> Boolean {
    override fun invoke(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            val codes = ConfigSettingStore.getSetting().SystemFontLanguages
            return codes == null || codes.contains(Locale.getDefault().language)
        } else {
            return false
        }
    }
}
