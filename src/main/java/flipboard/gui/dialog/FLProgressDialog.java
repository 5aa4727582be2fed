package flipboard.gui.dialog;

import android.app.ProgressDialog;
import android.content.Context;

import flipboard.app.R;

/**
 * A wait dialog with a spinning indicator and the loading message, shown while a request runs; the
 * user may cancel it.
 */
public class FLProgressDialog extends ProgressDialog {

    public FLProgressDialog(Context context) {
        super(context);
        setMessage(context.getString(R.string.loading));
        setIndeterminate(true);
        setCancelable(true);
    }
}
