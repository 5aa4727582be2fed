package flipboard.util

import android.view.View
import e.f_2
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardFragment
import flipboard.toolbox.events.AndroidObservables

fun logThrowable(throwable: Throwable, severity: FlipboardUtils.Severity, format: String?) {
    FlipboardUtils.reportCrash(throwable, format)
}

/**
 * Returns the activity that hosts the view.
 */
fun View.activityFromView(): FlipboardActivity {
    // Throws ClassCastException when the view's context is not itself a FlipboardActivity.
    return context as FlipboardActivity
}

fun <T : Any?> f_2<T>.bindToActivity(bindable: FlipboardActivity): f_2<T> {
    return this.a(AndroidObservables.bindActivity(bindable))
}

fun <T : Any?> f_2<T>.bindToView(bindable: View): f_2<T> {
    return this.a(AndroidObservables.bindView(bindable))
}

fun <T : Any?> f_2<T>.bindToFragment(bindable: FlipboardFragment): f_2<T> {
    return this.a(AndroidObservables.bindFragment(bindable))
}

/**
 * Execute an action for only the first item in a stream.
 */
fun <T : Any?> f_2<T>.doOnFirst(action: (T) -> Unit): f_2<T> {
    // Each subscription gets a new FirstItemSubscriber, so the action runs on the first item of
    // every subscription.
    return this.a(OperatorDoOnFirst<T>(action))
}
