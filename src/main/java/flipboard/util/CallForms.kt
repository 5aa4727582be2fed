package flipboard.util

import android.view.View
import flipboard.activities.FlipboardActivity

/** The activity a view is shown in, in the call form with the view as argument. */
fun activityFromView(view: View): FlipboardActivity = view.activityFromView()

/** [logThrowable] in the call form on the throwable. */
fun Throwable.logThrowable(severity: FlipboardUtils.Severity, format: String?) = logThrowable(this, severity, format)
