package flipboard.toolbox

import android.content.Intent
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/** Results on the main thread. */
fun <T> Observable<T>.observeOnMain(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

/** The work on the IO pool (network, disk). */
fun <T> Observable<T>.subscribeOnIo(): Observable<T> = subscribeOn(Schedulers.io())

/** The work on a background thread of the computation pool. */
fun <T> Observable<T>.subscribeOnBackground(): Observable<T> = subscribeOn(Schedulers.computation())

fun <T> Observable<T>.subscribeOnComputation(): Observable<T> = subscribeOn(Schedulers.computation())

/** The work on the IO pool, its results on the main thread. */
fun <T> Observable<T>.applySchedulers(): Observable<T> = subscribeOnIo().observeOnMain()

fun <T> Observable<T>.observableOnIo(): Observable<T> = applySchedulers()

/** A string extra, or null when it is missing or the extras can't be read (another app's bad parcel). */
fun Intent.getStringExtraSafely(name: String): String? = try {
    getStringExtra(name)
} catch (e: RuntimeException) {
    null
}
