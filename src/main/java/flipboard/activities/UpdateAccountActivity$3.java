package flipboard.activities;

import flipboard.gui.dialog.FLProgressDialog;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.DataObservable;

/**
 * Hears how saving the profile went and hands it to the edit-profile screen on the main thread
 * (UpdateAccountActivity$3$1), with the values that were saved.
 */
final class UpdateAccountActivity$3 implements DataObservable<FlipboardManager, FlipboardManager.ResultStatus, String> {
    final UpdateAccountActivity activity;
    final String username;
    final String name;
    final String description;
    final String avatarUrl;
    final FLProgressDialog dialog;

    UpdateAccountActivity$3(UpdateAccountActivity activity, String username, String name, String description, String avatarUrl, FLProgressDialog dialog) {
        this.activity = activity;
        this.username = username;
        this.name = name;
        this.description = description;
        this.avatarUrl = avatarUrl;
        this.dialog = dialog;
    }

    @Override
    public void onChanged(FlipboardManager source, FlipboardManager.ResultStatus status, String data) {
        FlipboardManager.runOnMainThread(new UpdateAccountActivity$3$1(this, status, data));
    }
}
