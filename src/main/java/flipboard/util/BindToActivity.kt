@file:JvmName("BindToActivity")

package flipboard.util

import e.f_2
import flipboard.activities.FlipboardActivity
import rx.Observable

/** The stream, ended when the activity is destroyed (the call form of [f_2.bindToActivity]). */
fun <T> bindToActivity(observable: Observable<T>, activity: FlipboardActivity): f_2<T> = f_2.wrap(observable).bindToActivity(activity)

/** [f_2.bindToActivity] for a stream of the served Observable type. */
@JvmName("bindObservableToActivity")
fun <T> Observable<T>.bindToActivity(activity: FlipboardActivity): f_2<T> = f_2.wrap(this).bindToActivity(activity)
