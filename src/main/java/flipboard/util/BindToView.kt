@file:JvmName("BindToView")

package flipboard.util

import android.view.View
import e.f_2
import rx.Observable

/** The stream, ended when the view is detached from its window (the call form of [f_2.bindToView]). */
fun <T> bindToView(observable: Observable<T>, view: View): f_2<T> = ViewObservables.bindToView(observable, view)
