package flipboard.util

import android.view.View
import e.f_2
import flipboard.activities.FlipboardActivity

/** The activity a view is shown in, in the call form with the view as argument. */
fun activityFromView(view: View): FlipboardActivity = view.activityFromView()

/** [bindToView] in the call form with the observable as argument. */
fun <T : Any?> bindToView(observable: f_2<T>, view: View): f_2<T> = observable.bindToView(view)

/** [logThrowable] in the call form on the throwable. */
fun Throwable.logThrowable(severity: FlipboardUtils.Severity, format: String?) = logThrowable(this, severity, format)
