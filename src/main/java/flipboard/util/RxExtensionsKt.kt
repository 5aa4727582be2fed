/*
 * Kotlin helpers for Rx streams and views. The bind helpers compose an Observable with the
 * matching AndroidObservables transformer for an activity, view or fragment. doOnFirst lifts the
 * stream through OperatorDoOnFirst.
 */
package flipboard.util

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardFragment
import flipboard.toolbox.events.AndroidObservables
import rx.Observable

/**
 * Reports the throwable together with the format string through FlipboardUtils.reportCrash.
 */
fun logThrowable(throwable: Throwable, severity: FlipboardUtils.Severity, format: String?) {
    FlipboardUtils.reportCrash(throwable, format)
}

/**
 * Returns the activity that hosts the view.
 */
fun View.activityFromView(): FlipboardActivity {
    // Casting the context throws ClassCastException when the view's context is not a
    // FlipboardActivity.
    return context as FlipboardActivity
}

fun <T : Any?> Observable<T>.bindToActivity(bindable: FlipboardActivity): Observable<T> {
    return this.compose(AndroidObservables.bindActivity(bindable))
}

fun <T : Any?> Observable<T>.bindToView(bindable: View): Observable<T> {
    return this.compose(AndroidObservables.bindView(bindable))
}

fun <T : Any?> Observable<T>.bindToFragment(bindable: FlipboardFragment): Observable<T> {
    return this.compose(AndroidObservables.bindFragment(bindable))
}

/**
 * Execute an action for only the first item in a stream.
 */
fun <T : Any?> Observable<T>.doOnFirst(action: (T) -> Unit): Observable<T> {
    // Each call lifts through a new operator, so every subscription gets its own first-item flag.
    return this.lift(OperatorDoOnFirst<T>(action))
}
