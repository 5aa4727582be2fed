/*
 * Takes the parent's alert dialog and sets a single FLEditText as its content, built from the
 * stored hint, length limit, input type, validators and text. These settings are read only in
 * onCreateDialog, so they must come before the dialog is shown.
 */
package flipboard.gui.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.ViewGroup
import android.widget.FrameLayout
import com.rengwuxian.materialedittext.validation.METValidator
import flipboard.app.R
import flipboard.gui.FLEditText

/**
 * A dialog with one text field (a magazine's title or description). Its OK button does not close
 * it: the listener checks the field (editText.validate()) and closes it only when the text passes.
 */
class EditTextDialog : AlertDialogFragment() {

    /**
     * Null until onCreateDialog has run, and replaced by a new field each time it runs.
     */
    var editText: FLEditText? = null
        private set

    private var inputType = 0
    private var text: String? = null
    private var hintRes = 0
    /**
     * 0 leaves the field without a limit. setupDescriptionInput sets 280 and setupTitleValidation
     * sets 140, and the later call wins.
     */
    private var maxCharacters = 0
    private val validators = ArrayList<METValidator>()

    fun setInputType(type: Int) {
        inputType = type
    }

    fun setText(text: String?) {
        this.text = text
    }

    fun setupTitleInput() {
        hintRes = R.string.edit_magazine_title_hint
    }

    fun setupDescriptionInput() {
        hintRes = R.string.edit_magazine_description_hint
        maxCharacters = MAX_DESCRIPTION
    }

    fun setupTitleValidation() {
        maxCharacters = MAX_TITLE
    }

    fun addValidator(validator: METValidator) {
        validators.add(validator)
    }

    /** The field itself is made with the dialog; nothing is left to set up before then. */
    fun setupInputField() {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as AlertDialog
        val field = FLEditText(requireContext()).apply {
            // The stored type is added to the text class; 0 keeps FLEditText's own type.
            if (this@EditTextDialog.inputType != 0) inputType = android.text.InputType.TYPE_CLASS_TEXT or this@EditTextDialog.inputType
            if (this@EditTextDialog.hintRes != 0) setHint(this@EditTextDialog.hintRes)
            if (this@EditTextDialog.maxCharacters > 0) setMaxCharacters(this@EditTextDialog.maxCharacters)
            this@EditTextDialog.validators.forEach { addValidator(it) }
            setText(this@EditTextDialog.text)
        }
        editText = field
        // This is 24 dp in pixels: at a density of 2.0 it is 48, used as the left and right
        // padding.
        val padding = (resources.displayMetrics.density * 24).toInt()
        dialog.setView(FrameLayout(requireContext()).apply {
            setPadding(padding, 0, padding, 0)
            addView(field, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        })
        return dialog
    }

    override fun onStart() {
        // Buttons exist only after super.onStart has shown the dialog, so the handler goes in
        // after it. Without a positive button, getButton gives null and nothing changes.
        super.onStart()
        (dialog as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
            listener?.onPositiveClick(this)
        }
    }

    companion object {
        private const val MAX_TITLE = 140
        private const val MAX_DESCRIPTION = 280
    }
}
