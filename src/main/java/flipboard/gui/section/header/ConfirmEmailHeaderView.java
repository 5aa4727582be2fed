/*
 * Shows a header asking the user to confirm their account email, with a title, a message and an
 * editable email field next to a confirm button. After inflation the field is filled with the
 * account's stored email and a display usage event is sent. Tapping confirm sends the trimmed
 * address as an update-email request off the main thread and reports the result in an alert dialog
 * on the main thread. Dialogs appear only after setActivity has supplied a host activity; without
 * one, results and errors are dropped silently.
 */
package flipboard.gui.section.header;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.BaseItemView;
import flipboard.gui.FLButton;
import flipboard.gui.FLEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.DialogListener;
import flipboard.model.FlapObjectResult;
import flipboard.service.FlapRequests;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.toolbox.MathUtil;
import flipboard.toolbox.usage.UsageEvent;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ConfirmEmailHeaderView extends BaseItemView {
    /**
     * Host activity for the dialogs and the mail intent. It is null until setActivity is called,
     * and every dialog path checks it first.
     */
    FlipboardActivity activity;
    @BindView(R.id.confirm_button_view)
    FLButton confirmButtonView;
    @BindView(R.id.email_edit_text_view)
    FLEditText emailEditTextView;
    @BindView(R.id.message_text_view)
    FLTextView messageTextView;
    @BindView(R.id.title_text_view)
    FLTextView titleTextView;

    public ConfirmEmailHeaderView(Context context) {
        super(context);
    }

    public ConfirmEmailHeaderView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ConfirmEmailHeaderView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binding must run before the field is used on the next line, because the annotated views
        // stay null until then.
        ButterKnife.bind(this);
        // Fills the field with the email stored on the "flipboard" account, so the user only has
        // to edit it when it is wrong.
        String email = FlipboardManager.instance.getUser().getAccount("flipboard").userService.getEmail();
        this.emailEditTextView.setText(email);
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general);
        event.set("type", "confirm_email");
        event.submit();
    }

    @Override
    protected void onMeasure(int i, int i2) {
        measureChildWithMargins(this.titleTextView, i, 0, i2, 0);
        measureChildWithMargins(this.messageTextView, i, 0, i2, 0);
        measureChildWithMargins(this.confirmButtonView, i, 0, i2, 0);
        // The edit text is measured with the button's full width, margins included, counted as
        // used, so the two fit side by side on one row.
        measureChildWithMargins(this.emailEditTextView, i, getWidthWithMargins(this.confirmButtonView), i2, 0);
        // Height is the padding plus title plus message plus the taller of the input row's two views.
        // For example, 16 + 40 + 60 + max(48, 56) + 16 = 188, which resolveSize then limits to the parent's spec.
        setMeasuredDimension(MeasureSpec.getSize(i), resolveSize(getPaddingTop() + getCombinedHeightWithMargins(this.titleTextView, this.messageTextView) + Math.max(getHeightWithMargins(this.emailEditTextView), getHeightWithMargins(this.confirmButtonView)) + getPaddingBottom(), i2));
    }

    @Override
    protected void onLayout(boolean z, int left, int top, int right, int bottom) {
        // Content height leaves out vertical padding. Adding it back to getPaddingTop gives the
        // bottom edge of the content area, where the input row is anchored.
        final int contentHeight = (bottom - top) - getPaddingTop() - getPaddingBottom();
        final int paddingLeft = getPaddingLeft();
        int paddingRight = (right - left) - getPaddingRight();
        int childTop = getPaddingTop();
        // Only the title's returned height moves childTop down. The message goes below the title,
        // and nothing else is stacked under the message.
        childTop += layoutChildFromTop(this.titleTextView, childTop, paddingLeft, paddingRight, 17);
        layoutChildFromTop(this.messageTextView, childTop, paddingLeft, paddingRight, 17);
        // The button sits flush with the right content edge, and its left edge, buttonLeft, is the
        // right bound of the edit text. For example, a content right of 1000 and a button width
        // with margins of 200 give buttonLeft 800, so the field spans from paddingLeft to 800.
        int buttonLeft = paddingRight - getWidthWithMargins(this.confirmButtonView);
        // Both input-row views are laid out up from the bottom of the content area, so any extra
        // height from the parent shows up as a gap between the message and the row.
        layoutChildFromBottom(this.confirmButtonView, getPaddingTop() + contentHeight, buttonLeft, paddingRight, 17);
        layoutChildFromBottom(this.emailEditTextView, getPaddingTop() + contentHeight, paddingLeft, buttonLeft, 17);
    }

    @OnClick(R.id.confirm_button_view)
    public void confirmEmail() {
        // Surrounding whitespace is removed before the check and the request, so an entry of only
        // spaces counts as blank.
        final String trim = this.emailEditTextView.getText().toString().trim();
        if (MathUtil.isBlank(trim)) {
            showErrorDialog(getResources().getString(R.string.fl_account_reason_invalid_email));
        } else {
            // The request runs on the IO scheduler and its result arrives on the main thread,
            // where dialogs and views may be touched.
            Observable observable = FlapRequests.getClient().updateEmail(trim).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            final Subscriber subscriber = new Subscriber() {
                @Override
                public final void onNext(Object obj) {
                    FlapObjectResult flapObjectResult = (FlapObjectResult) obj;
                    // Results are ignored when no activity was set, because both outcomes need one
                    // to show a dialog.
                    if (ConfirmEmailHeaderView.this.activity != null) {
                        if (flapObjectResult.success) {
                            AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
                            alertDialogFragment.setTitleRes(R.string.confirm_email_follow_up_prompt_alert_title);
                            String string = ConfirmEmailHeaderView.this.getResources().getString(R.string.confirm_email_follow_up_prompt_alert_message);
                            Object[] objArr = new Object[1];
                            objArr[0] = trim;
                            // The trimmed address is formatted into the message resource, which
                            // has to hold one format placeholder.
                            alertDialogFragment.message = String.format(string, objArr);
                            alertDialogFragment.setNegativeButtonRes(R.string.not_now_button);
                            alertDialogFragment.setPositiveButtonRes(R.string.open_mail_button);
                            alertDialogFragment.listener = new DialogListener() {
                                @Override
                                public void onPositiveButtonClicked() {
                                    // Opens the mail app so the user can find the confirmation mail
                                    FlipboardActivity flipboardActivity = ConfirmEmailHeaderView.this.activity;
                                    if (flipboardActivity != null) {
                                        Intent intent = new Intent(Intent.ACTION_MAIN);
                                        intent.addCategory(Intent.CATEGORY_APP_EMAIL);
                                        // The intent is started only when some app resolves it, so
                                        // a device without a mail app does nothing instead of
                                        // failing.
                                        if (intent.resolveActivity(flipboardActivity.getPackageManager()) != null) {
                                            flipboardActivity.startActivity(intent);
                                        }
                                    }
                                }
                            };
                            alertDialogFragment.show(ConfirmEmailHeaderView.this.activity, "confirm_success_dialog");
                            UsageEvent event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert);
                            event.set("type", "confirm_email_prompt");
                            event.submit();
                            String email = FlipboardManager.instance.getUser().getAccount("flipboard").userService.getEmail();
                            // When the submitted address differs from the stored one, user info is
                            // refreshed so the account picks up the new email. The null callback
                            // means nothing waits for the refresh.
                            if (!trim.equals(email)) {
                                FlipboardManager.instance.getUser().refreshUserInfo((User.Callback) null);
                            }
                            return;
                        }
                        // A result without success shows the server-provided display message as
                        // the error text.
                        ConfirmEmailHeaderView.this.showErrorDialog(flapObjectResult.displaymessage);
                    }
                }

                @Override
                public final void onCompleted() {
                }

                @Override
                public final void onError(Throwable th) {
                    if (ConfirmEmailHeaderView.this.activity != null) {
                        // Any request or delivery error shows a generic try-again message instead
                        // of the exception details.
                        ConfirmEmailHeaderView.this.showErrorDialog(ConfirmEmailHeaderView.this.activity.getString(R.string.please_try_again_later));
                    }
                }
            };
            observable.subscribe(subscriber);
        }
    }

    /**
     * Shows a one-button alert with the given text, and does nothing when no activity is set.
     */
    final void showErrorDialog(String str) {
        if (this.activity != null) {
            AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
            alertDialogFragment.setTitleRes(R.string.compose_upload_failed_title);
            alertDialogFragment.message = str;
            alertDialogFragment.setPositiveButtonRes(R.string.ok_button);
            alertDialogFragment.show(this.activity, "error_dialog");
        }
    }

    public void setActivity(FlipboardActivity flipboardActivity) {
        this.activity = flipboardActivity;
    }

    /**
     * Stores a preference flag, then notifies account listeners so they can check again whether
     * the prompt should still show. It is static, so it works without any view instance.
     */
    public static void bypassConfirmEmailPrompt() {
        FlipboardManager.getPreferences().edit().putBoolean("pref_key_bypass_confirm_email_prompt_delay", true).apply();
        FlipboardManager.instance.notifyAccountUpdated();
    }
}
