package flipboard.gui.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A wait dialog with a message and a bar that shows how far the work is, in percent.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context, String message) {
        super(context);
        setMessage(message);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        setMax(100);
    }

    public void setPercent(int percent) {
        setProgress(percent);
    }
}
