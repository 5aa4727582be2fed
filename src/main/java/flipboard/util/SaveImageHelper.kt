/*
 * Takes the URL of the item's largest available image and, if there is none, shows the failure
 * toast at once. Otherwise it downloads and decodes the picture on the IO scheduler and inserts it
 * into the device's image store, named by the item title (empty when absent) and described by the
 * source URL. The result comes back on the main thread, where a non-null result shows the success
 * toast; any exception from the download, decode or insert shows the failure toast instead.
 */
package flipboard.util

import android.app.Activity
import android.graphics.BitmapFactory
import android.provider.MediaStore
import flipboard.app.R
import flipboard.gui.ToastUtil
import flipboard.model.FeedItem
import flipboard.service.Section
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.net.URL

/** Saves an item's picture (its largest size) to the device's pictures, then says whether it worked. */
object SaveImageHelper {

    @JvmStatic
    fun saveImage(activity: Activity, item: FeedItem, section: Section?) {
        val url = item.availableImage?.largestAvailableUrl
        if (url == null) {
            ToastUtil(activity).apply { setText(R.string.save_image_failed) }.show()
            return
        }
        Observable.fromCallable {
            URL(url).openStream().use { stream ->
                val bitmap = BitmapFactory.decodeStream(stream)
                // insertImage returns null when the insert fails, and the subscriber reads that as
                // a failure.
                MediaStore.Images.Media.insertImage(activity.contentResolver, bitmap, item.title ?: "", item.sourceURL)
            }
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ saved ->
                    val text = if (saved != null) R.string.save_image_done else R.string.save_image_failed
                    ToastUtil(activity).apply { setText(text) }.show()
                }, {
                    ToastUtil(activity).apply { setText(R.string.save_image_failed) }.show()
                })
    }
}
