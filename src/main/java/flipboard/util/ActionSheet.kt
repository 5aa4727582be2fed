package flipboard.util

import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.support.design.widget.BottomSheetDialog
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * A sheet that slides up from the bottom of the screen with a list of actions (a title, an
 * optional subtitle and icon each), or with a view of its own. Tapping an action closes the
 * sheet and runs it.
 */
class ActionSheet(private val context: Context) {

    val dialog = BottomSheetDialog(context)
    private val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private var contentSet = false

    init {
        dialog.setContentView(ScrollView(context).apply { addView(list) })
    }

    /**
     * An action titled by a string resource; textColor is a colour resource (0 for the default). A tap closes the
     * sheet unless keepOpen; disabled marks the row not enabled.
     */
    fun addItem(textRes: Int, subtitleRes: Int = 0, iconRes: Int = 0, textColor: Int = 0, keepOpen: Boolean = false,
                iconDrawable: Drawable? = null, disabled: Boolean = false, action: (Any?) -> Unit): ActionSheet =
            addRow(context.getString(textRes), null, subtitleRes, iconRes, iconDrawable, textColor, keepOpen, disabled, action)

    /** [addItem] with the title (and subtitle) as strings; the subtitle may be a string resource instead. */
    fun addItemWithText(text: String, subtitle: String? = null, subtitleRes: Int = 0, iconRes: Int = 0, iconDrawable: Drawable? = null,
                        textColor: Int = 0, keepOpen: Boolean = false, action: (Any?) -> Unit): ActionSheet =
            addRow(text, subtitle, subtitleRes, iconRes, iconDrawable, textColor, keepOpen, false, action)

    private fun addRow(text: String, subtitle: String?, subtitleRes: Int, iconRes: Int, iconDrawable: Drawable?, textColor: Int,
                       keepOpen: Boolean, disabled: Boolean, action: (Any?) -> Unit): ActionSheet {
        val icon = iconDrawable ?: if (iconRes != 0) ContextCompat.getDrawable(context, iconRes) else null
        return addRow(text, subtitle ?: if (subtitleRes != 0) context.getString(subtitleRes) else null, icon,
                if (textColor != 0) ContextCompat.getColor(context, textColor) else 0, !keepOpen, !disabled, action)
    }

    /** An action titled by a string; textColor is a colour value (0 for the default). */
    fun addItem(text: String, subtitle: String? = null, iconDrawable: Drawable? = null, textColor: Int = 0,
                dismissOnClick: Boolean = true, action: (Any?) -> Unit): ActionSheet =
            addRow(text, subtitle, iconDrawable, textColor, dismissOnClick, true, action)

    fun addTextItem(text: String, action: (Any?) -> Unit): ActionSheet = addItem(text, action = action)

    fun setHeader(textRes: Int): ActionSheet {
        list.addView(TextView(context).apply {
            setText(textRes)
            setTypeface(typeface, Typeface.BOLD)
            setPadding(padding, padding, padding, padding / 2)
        }, 0)
        return this
    }

    /** A view from a layout, to put in the sheet with [setContentView] or [addRow]. */
    fun inflate(layoutRes: Int): View = LayoutInflater.from(context).inflate(layoutRes, list, false)

    fun inflateView(layoutRes: Int): View = inflate(layoutRes)

    /** The sheet shows this view (see [setContentView]). */
    fun addView(view: View) = setContentView(view)

    fun inflateRow(layoutRes: Int): View = inflate(layoutRes)

    fun addRow(row: View): ActionSheet {
        list.addView(row)
        return this
    }

    /** The sheet shows this view instead of its list. */
    fun setContentView(view: View) {
        if (!contentSet) {
            contentSet = true
            (view.parent as? LinearLayout)?.removeView(view)
            dialog.setContentView(view)
        }
    }

    /** A Done button under the rows; the listener decides what Done does (and closes the sheet). */
    fun setOnDoneClickListener(listener: View.OnClickListener): ActionSheet {
        list.addView(TextView(context).apply {
            setText(flipboard.app.R.string.done_button)
            gravity = Gravity.END
            setTypeface(typeface, Typeface.BOLD)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setPadding(padding, padding, padding, padding)
            setOnClickListener(listener)
        })
        return this
    }

    fun setOnCancelListener(listener: DialogInterface.OnCancelListener) = dialog.setOnCancelListener(listener)

    fun setOnDismissListener(listener: DialogInterface.OnDismissListener) = dialog.setOnDismissListener(listener)

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()

    companion object {
        @JvmStatic
        fun create(context: Context): ActionSheet = ActionSheet(context)
    }

    private val padding: Int
        get() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, context.resources.displayMetrics).toInt()

    private fun addRow(text: String, subtitle: String?, icon: Drawable?, textColor: Int, dismissOnClick: Boolean,
                       enabled: Boolean, action: (Any?) -> Unit): ActionSheet {
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding / 2, padding, padding / 2)
            isEnabled = enabled
        }
        row.addView(TextView(context).apply {
            this.text = text
            gravity = Gravity.CENTER_VERTICAL
            compoundDrawablePadding = padding
            setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
            if (textColor != 0) setTextColor(textColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        })
        if (subtitle != null) {
            row.addView(TextView(context).apply { this.text = subtitle })
        }
        row.setOnClickListener {
            if (dismissOnClick) {
                dialog.dismiss()
            }
            action(this)
        }
        list.addView(row)
        return this
    }
}
