/*
 * Returns the "shared" directory under the app's files directory, creating it first if missing.
 */
package flipboard.service

import java.io.File

internal object SharedDirProvider : () -> File {
    override fun invoke(): File {
        val dir = File(FlipboardManager.instance.appContext.applicationContext.filesDir, "shared")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }
}
