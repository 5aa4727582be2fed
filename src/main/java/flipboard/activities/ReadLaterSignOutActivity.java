/*
 * Shows one linked read-later account and signs it out after the user confirms. onCreate reads the
 * account name, username and id from the intent extras, and finishes at once when there are none.
 * signOut looks up the service name by the stored id for the dialog text. Confirming unlinks the
 * account, sets result code 10 and closes the activity.
 */
package flipboard.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.dialog.AlertDialogBuilder;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.StringUtil;

public class ReadLaterSignOutActivity extends FlipboardActivity {
    /**
     * ID of the linked service.
     */
    String accountId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getIntent().getExtras();

        // With no extras the activity closes without setting a layout, and accountId stays null.
        if (data == null) {
            finish();
        } else {
            setContentView(R.layout.read_later_sign_out);
            FLToolbar toolbar = (FLToolbar) getToolbar();
            toolbar.setTitle(data.getString("account_name"));

            FLStaticTextView usernameText = (FLStaticTextView) findViewById(R.id.read_later_username);
            usernameText.setText(data.getString("account_username"));

            accountId = data.getString("account_id");
        }

    }

    public void signOut(View v) {
        // The service's display name fills both the dialog title and its message.
        String serviceName = FlipboardManager.instance.getConfigService(String.valueOf(accountId)).getName();
        AlertDialogBuilder.Builder builder = new AlertDialogBuilder.Builder(this)
                .setTitle(StringUtil.format(getString(R.string.confirm_sign_out_title_format), serviceName))
                .setMessage(StringUtil.format(getString(R.string.confirm_sign_out_msg_format), serviceName));
        builder.setPositiveButton(R.string.sign_out, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dismissDialog(dialog);
                flipboardManager.unlinkService(accountId);
                // Result code 10 is set only on this path, so the caller can tell a sign-out from
                // leaving by back, which gives the default canceled result.
                setResult(10);
                finish();
            }
        });
        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dismissDialog(dialog);
            }
        });
        showDialog(builder);
    }

    @Override
    public final String getPageName() {
        return "read_later_sign_out";
    }
}
