@file:JvmName("BindToView")

package flipboard.util

import android.view.View
import rx.Observable

/** The stream, ended when the view is detached from its window (the call form of [Observable.bindToView]). */
fun <T> bindToView(observable: Observable<T>, view: View): Observable<T> = ViewObservables.bindToView(observable, view)
