@file:JvmName("BindToActivity")

package flipboard.util

import flipboard.activities.FlipboardActivity
import rx.Observable

/** The stream, ended when the activity is destroyed (the call form of [Observable.bindToActivity]). */
fun <T> bindToActivity(observable: Observable<T>, activity: FlipboardActivity): Observable<T> = observable.bindToActivity(activity)
