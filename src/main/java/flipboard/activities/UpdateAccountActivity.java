/*
 * Lets the signed-in user edit their profile name, username, bio, avatar and privacy. onCreate
 * fills the fields from the "flipboard" account and wires each field's change listener to
 * updateSaveButton, which enables saving only while all three fields pass validation.
 * onSaveClicked sends the trimmed values in an UpdateProfileRequest. The result comes back through
 * SaveProfileObserver, which posts a ShowSaveResult to the main thread to either store the values
 * locally and close, or show a failure message. The privacy switch works on its own: each change
 * is confirmed in a dialog and sent on a separate request, and the switch is flipped back on
 * cancel or failure.
 */
package flipboard.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.BindInt;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.rengwuxian.materialedittext.validation.METValidator;

import flipboard.app.AppInfo;
import flipboard.app.R;
import flipboard.gui.AvatarPicker;
import flipboard.gui.FLEditText;
import flipboard.gui.TextWatcherAdapter;
import flipboard.gui.ToastUtil;
import flipboard.gui.UsernameEditText;
import flipboard.gui.dialog.AlertDialogBuilder;
import flipboard.gui.dialog.FLProgressDialog;
import flipboard.model.UserInfo;
import flipboard.service.Account;
import flipboard.service.AppConfig;
import flipboard.service.FlapApi;
import flipboard.service.FlapRequests;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.service.UserInfoCallback;
import flipboard.toolbox.DataObservable;
import flipboard.toolbox.events.DefaultSubscriber;
import flipboard.util.FlipboardUtils;
import flipboard.util.Log2;

import kotlin.jvm.functions.Function0;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UpdateAccountActivity extends FlipboardActivity {
    /**
     * Tagged logger; ShowSaveResult writes save failures to it through the activity.
     */
    Log2 log = Log2.create("update account");

    @BindView(R.id.name_edit_text) FLEditText nameEditText;
    @BindView(R.id.username_edit_text) UsernameEditText usernameEditText;
    @BindView(R.id.bio_edit_text) FLEditText bioEditText;
    @BindView(R.id.private_toggle_switch) SwitchCompat privateToggleSwitch;
    @BindView(R.id.action_bar_button) Button actionBarButton;
    @BindView(R.id.avatar_image_view) ImageView avatarImageView;
    /**
     * Upper bound for the name validator, read from an integer resource when ButterKnife binds.
     */
    @BindInt(R.integer.userFullNameMaxLength) int userFullNameMaxLength;

    /**
     * Holds the picked avatar; its imageUrl is what onSaveClicked sends as the new image.
     */
    private AvatarPicker avatarLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class may already have decided to finish; in that case no views are bound and
        // nothing else runs.
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.updateaccount);
        ButterKnife.bind(this);

        // Without a "flipboard" account there is no profile to edit, so the screen closes and a
        // user sync broadcast is sent instead.
        Account account = FlipboardManager.INSTANCE.getUser().getAccount("flipboard");
        if (account == null) {
            finish();
            FlipboardUtils.broadcastUserSync(null, null, "flipboard", true);
            return;
        }

        // The callback given to the picker does nothing and returns null.
        avatarLoader = new AvatarPicker(this, avatarImageView, new Function0() {
            @Override
            public final Object invoke() {
                return null;
            }
        });

        // Null values become empty text, so the fields never start with null.
        nameEditText.setText(account.getName() == null ? "" : account.getName());
        nameEditText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public final void afterTextChanged(Editable editable) {
                updateSaveButton();
            }});
        // Empty names and names longer than userFullNameMaxLength fail, each with its own message
        // set into errorMessage before returning false. If the resource were 20, a 21-character
        // name would fail as too long and a 20-character one would pass.
        nameEditText.addValidator(new METValidator("") {
            @Override
            public final boolean isValid(CharSequence text, boolean isEmpty) {
                int length = text.length();

                if (length == 0) {
                    errorMessage = getString(R.string.fl_account_reason_required);
                    return false;
                }

                if (length > userFullNameMaxLength) {
                    errorMessage = getString(R.string.fl_account_reason_too_long);
                    return false;
                }

                return true;
            }
        });

        usernameEditText.setText(account.userService.getScreenname() == null ? "" : account.userService.getScreenname());
        // The username field reports its own state changes; updateSaveButton reads its valid flag
        // rather than calling validate.
        usernameEditText.setOnStateChangedListener(new UsernameEditText.OnStateChangedListener() {
            @Override
            public final void onStateChanged() {
                updateSaveButton();
            }});

        bioEditText.setText(account.userService.getDescription() == null ? "" : account.userService.getDescription());
        bioEditText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public final void afterTextChanged(Editable editable) {
                UpdateAccountActivity.this.updateSaveButton();
            }});
        // A bio over 150 characters fails, while exactly 150 passes; unlike the name validator, no
        // errorMessage is set here.
        bioEditText.addValidator(new METValidator("") {
            @Override
            public final boolean isValid(CharSequence text, boolean isEmpty) {
                if (text.length() > 150) {
                    return false;
                }
                return true;
            }
        });

        // Runs after ButterKnife.bind, so it can fire onTogglePrivate; because the value equals
        // the stored flag, that call returns before any dialog appears.
        privateToggleSwitch.setChecked(FlipboardManager.INSTANCE.getUser().privateProfile);
    }

    /**
     * Tapping anywhere on the row flips the switch, which then goes through onTogglePrivate like a
     * direct tap.
     */
    @OnClick(R.id.privacy_toggle_row)
    public void onClickPrivacyToggleRow() {
        privateToggleSwitch.toggle();
    }

    @OnClick(R.id.action_bar_button)
    public void onSaveClicked() {
        // Repeated fast taps are dropped by the shared click guard, so a double tap does not send
        // two requests.
        if (!FlipboardManager.shouldIgnoreClick()) {
            // The trimmed strings are both sent and, on success, stored locally by ShowSaveResult.
            final String name = nameEditText.getText().toString().trim();
            final String bio = bioEditText.getText().toString().trim();
            final String username = usernameEditText.getText().toString().trim();
            final String avatarUrl = avatarLoader.imageUrl;

            final FLProgressDialog dialogBuilder = new FLProgressDialog(this);
            // Cancelling only dismisses the dialog; nothing here cancels the submitted request, so
            // its result still arrives.
            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    dismissDialog(dialog);
                }
            });
            // The dialog is shown only while the activity is active; a failure to show it is
            // logged and the save goes on anyway.
            if (isActive) {
                try {
                    dialogBuilder.show();
                } catch (Exception e) {
                    Log2.DEFAULT.logException(e);
                }
            }

            // The observer keeps the values and the dialog, so the result handler can store the
            // former and dismiss the latter.
            SaveProfileObserver observer = new SaveProfileObserver(this, username, name, bio, avatarUrl, dialogBuilder);
            FlipboardManager manager = flipboardManager;
            User user = manager.getUser();
            // UserInfoCallback wraps the observer so the request's outcome reaches
            // SaveProfileObserver.onChanged.
            FlapApi.LoginCallback callback = new UserInfoCallback(observer);
            FlapApi.UpdateProfileRequest request = manager.new UpdateProfileRequest(user);
            request.callback = callback;
            request.realName = name;
            request.image = avatarUrl;
            request.description = bio;
            request.username = username;
            request.submit();
        }
    }

    /**
     * Called on every switch change, including programmatic toggles. A change that matches the
     * stored privateProfile is ignored. This stops the reverts below from opening a second dialog:
     * toggling back makes isPrivate equal the stored value, which was never changed.
     */
    @OnCheckedChanged(R.id.private_toggle_switch)
    public void onTogglePrivate(final boolean isPrivate) {
        if (FlipboardManager.INSTANCE.getUser().privateProfile == isPrivate) {
            return;
        }

        int positiveButton;
        int message;
        int title;
        // Going private gets its own confirm label; going public uses a plain OK.
        if (isPrivate) {
            title = R.string.private_account_confirm_alert_title;
            message = R.string.private_account_confirm_alert_message;
            positiveButton = R.string.private_account_confirm_button;
        } else {
            title = R.string.public_account_confirm_alert_title;
            message = R.string.public_account_confirm_alert_message;
            positiveButton = R.string.ok_button;
        }

        AlertDialogBuilder.Builder dialogBuilder = new AlertDialogBuilder.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    // On confirm, the change is sent on an io thread and the reply is handled on
                    // the main thread. The stored flag is updated only from the server's reply,
                    // then persisted.
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        (FlapRequests.getClient2()).updateUserProfilePrivacy(isPrivate).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DefaultSubscriber() {
                            @Override
                            public final void onNext(Object userInfo) {
                                UserInfo info = (UserInfo) userInfo;
                                // A reply with success false is treated like an error.
                                if (info.success) {
                                    FlipboardManager.INSTANCE.getUser().privateProfile = info.privateProfile;
                                    FlipboardManager.INSTANCE.getUser().persist();
                                } else {
                                    revertPrivacyToggle();
                                }
                            }

                            @Override
                            public final void onError(Throwable e) {
                                revertPrivacyToggle();
                            }

                            // Flips the switch back and shows a generic error toast; the stored
                            // flag is unchanged, so the resulting onTogglePrivate call returns
                            // early.
                            private void revertPrivacyToggle() {
                                privateToggleSwitch.toggle();
                                ToastUtil.showError(UpdateAccountActivity.this, getResources().getString(R.string.generic_social_error_message_generic));
                            }
                        });
                    }
                }).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            // Cancel undoes the user's flip of the switch.
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                privateToggleSwitch.toggle();
            }
        });
        // Dismissing the dialog without pressing a button also reverts the switch.
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                privateToggleSwitch.toggle();
            }
        });
        dialogBuilder.show();
    }

    final void updateSaveButton() {
        // The && stops at the first failing field, so later fields are not validated, and show no
        // error, until earlier ones pass.
        boolean enabled = nameEditText.validate() && usernameEditText.valid && bioEditText.validate();
        actionBarButton.setEnabled(enabled);
        // The text colour mirrors the enabled state: white when saving is allowed, light gray
        // otherwise.
        if (enabled) {
            actionBarButton.setTextColor(ContextCompat.getColor(this, R.color.text_white));
        } else {
            actionBarButton.setTextColor(ContextCompat.getColor(this, R.color.text_lightgray));
        }
    }

    /**
     * Opens the account help page from the app config; nothing happens when no URL is configured.
     */
    public void more(View view) {
        String url = AppConfig.get().AccountHelpURLString;
        if (url != null) {
            FlipboardUtils.openDetail(this, flipboardManager.resolveUrl(url), null);
        }
    }

    @Override
    public final String getPageName() {
        return "account_update";
    }


    /**
     * Hears how saving the profile went and hands it to the edit-profile screen on the main thread
     * (ShowSaveResult), with the values that were saved.
     */
    static final class SaveProfileObserver implements DataObservable<FlipboardManager, FlipboardManager.ResultStatus, String> {
        final UpdateAccountActivity activity;
        final String username;
        final String name;
        final String description;
        final String avatarUrl;
        final FLProgressDialog dialog;

        SaveProfileObserver(UpdateAccountActivity activity, String username, String name, String description, String avatarUrl, FLProgressDialog dialog) {
            this.activity = activity;
            this.username = username;
            this.name = name;
            this.description = description;
            this.avatarUrl = avatarUrl;
            this.dialog = dialog;
        }

        @Override
        public void onChanged(FlipboardManager source, FlipboardManager.ResultStatus status, String data) {
            // The UI work is posted to the main thread, whatever thread the callback runs on.
            FlipboardManager.runOnMainThread(new ShowSaveResult(this, status, data));
        }
    }

    /**
     * Applies a save outcome on the main thread, using the values held by the observer.
     */
    static final class ShowSaveResult implements Runnable {
        final Object data;
        final FlipboardManager.ResultStatus status;
        final SaveProfileObserver observer;

        ShowSaveResult(SaveProfileObserver observer, FlipboardManager.ResultStatus resultStatus, Object obj) {
            this.observer = observer;
            this.status = resultStatus;
            this.data = obj;
        }

        @Override
        public final void run() {
            // SUCCEEDED writes the saved values into the local account and dismisses the dialog.
            // It then broadcasts a sync update carrying the name and avatar, returns RESULT_OK
            // (-1) with that same intent, and closes.
            switch (this.status) {
                case SUCCEEDED:
                    Account account = FlipboardManager.INSTANCE.getUser().getAccount("flipboard");
                    account.userService.setScreenname(this.observer.username);
                    account.userService.setName(this.observer.name);
                    account.userService.setDescription(this.observer.description);
                    account.userService.setProfileImageUrl(this.observer.avatarUrl);
                    this.observer.activity.dismissDialog(this.observer.dialog);
                    Intent intent = new Intent("flipboard.app.broadcast.SYNC_USER_UPDATE");
                    intent.putExtra("name", this.observer.name);
                    intent.putExtra("profile", this.observer.avatarUrl);
                    // Sent with a receiver permission, so only receivers holding that permission
                    // get it.
                    AppInfo.getApplication().sendBroadcast(intent, "sstream.app.broadcast.SYNC_USER");
                    this.observer.activity.setResult(-1, intent);
                    this.observer.activity.finish();
                    this.observer.activity.afterFinish();
                    return;
                // Both failure states share the cleanup and logging. Only FAILED_WITH_MESSAGE with
                // a non-null message shows the server's text; for example, FAILED with text "x"
                // still shows the generic failure title.
                case FAILED_WITH_MESSAGE:
                case FAILED:
                    String str = (String) this.data;
                    this.observer.activity.dismissDialog(this.observer.dialog);
                    this.observer.activity.log.warning("failed to update account: %s", str);
                    if (str != null && this.status == FlipboardManager.ResultStatus.FAILED_WITH_MESSAGE) {
                        this.observer.activity.feedbackHud().show(R.drawable.progress_fail, str);
                        return;
                    } else {
                        this.observer.activity.feedbackHud().show(R.drawable.progress_fail, this.observer.activity.getResources().getString(R.string.updateaccount_failed_title));
                        return;
                    }
                // Any other status changes nothing, and the progress dialog stays open.
                default:
                    return;
            }
        }
    }
}
