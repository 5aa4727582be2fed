package flipboard.toolbox

import rx.Emitter
import rx.Observable
import rx.functions.Action1
import java.io.Closeable
import java.io.File
import java.io.IOException

/**
 * A byte count for people: 900 gives "900 B", 1536 gives "1.5 KB", 134217728 gives "128.0 MB".
 */
fun formatFileSize(bytes: Long): String {
    val units = arrayOf("B", "KB", "MB", "GB")
    var value = bytes.toDouble()
    var unit = 0
    while (value >= 1024 && unit < units.size - 1) {
        value /= 1024
        unit++
    }
    return if (unit == 0) "$bytes B" else StringUtil.format("%.1f %s", value, units[unit])
}

/**
 * The total size of the files under the directory (or of the file itself).
 */
fun folderSize(dir: File): Long {
    val children = dir.listFiles() ?: return dir.length()
    return children.sumOf { if (it.isDirectory) folderSize(it) else it.length() }
}

/**
 * Deletes the directory with everything in it; a null or missing directory is left alone.
 */
fun deleteDirectory(dir: File?) {
    dir?.listFiles()?.forEach { if (it.isDirectory) deleteDirectory(it) else it.delete() }
    dir?.delete()
}

fun closeQuietly(closeable: Closeable?) {
    try {
        closeable?.close()
    } catch (e: IOException) {
        // Nothing more can be done with a stream that fails to close.
    }
}

/**
 * An observable that gives each subscriber an emitter and runs the source with it; the mode says
 * what happens to items the subscriber is not ready for.
 */
fun <T> createObservable(backpressureMode: Emitter.BackpressureMode, source: (Emitter<T>) -> Unit): Observable<T> =
    Observable.create(Action1<Emitter<T>> { source(it) }, backpressureMode)
