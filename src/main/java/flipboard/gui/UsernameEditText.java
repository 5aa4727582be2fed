/*
 * Username input field that validates itself on every change. Each edit reruns validate(), which
 * sets the helper text, its color and the valid flag, then notifies the listener. Text that
 * matches the username pattern is also sent to a server availability check once input has paused
 * for 500 ms. The server's answer is stored as lastResponse, after which validate() and the
 * listener run again, so the field moves from a checking state to available or taken.
 */
package flipboard.gui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

import butterknife.BindColor;
import butterknife.ButterKnife;

import com.jakewharton.rxbinding.widget.RxTextView;

import flipboard.app.R;
import flipboard.model.flapresponse.CheckUsernameResponse;
import flipboard.service.Account;
import flipboard.service.FlapRequests;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ObservableUtil;
import flipboard.toolbox.events.DefaultSubscriber;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class UsernameEditText extends FLEditText {
    /**
     * Whole-string match of 1 to 15 ASCII letters, digits or underscores: "john_doe" passes,
     * "john.doe" fails on the dot.
     */
    public static final Pattern USERNAME_PATTERN = Pattern.compile("[a-zA-Z0-9_]{1,15}");
    @BindColor(R.color.color_gray)
    int colorGray;
    @BindColor(R.color.color_red)
    int colorRed;
    OnStateChangedListener onStateChangedListener;
    public boolean valid = true;
    /**
     * Latest server answer; validate uses it only when its username equals the current text, so an
     * answer for an earlier name does not count.
     */
    CheckUsernameResponse lastResponse;
    private boolean allowEmptyInput = false;

    public UsernameEditText(Context context) {
        super(context);
        setupValidation();
    }

    public UsernameEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupValidation();
    }

    public UsernameEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupValidation();
    }

    private void setupValidation() {
        // Binding must come first: RxTextView.textChanges emits the current text on subscribe, so
        // validate runs during construction and already reads the bound colors.
        ButterKnife.bind(this);
        setImeOptions(getImeOptions() | EditorInfo.IME_FLAG_FORCE_ASCII);

        // Revalidate on every edit; well-formed names are passed on once typing settles for 500 ms
        RxTextView.textChanges(this)
                .doOnNext(new Action1() {
                    @Override
                    public void call(Object o) {
                        validate();
                        if (onStateChangedListener != null) {
                            onStateChangedListener.onStateChanged();
                        }
                    }
                })
                .filter(new Func1() {
                    @Override
                    public Object call(Object o) {
                        // Only well-formed names reach the debounce and the server check;
                        // malformed ones stop after the local validation above.
                        return isValidUsername((CharSequence) o);
                    }
                })
                .debounce(500L, TimeUnit.MILLISECONDS)
                .flatMap(new UsernameCheck(this))
                .subscribe(new DefaultSubscriber());
    }

    static boolean isValidUsername(CharSequence c) {
        return !TextUtils.isEmpty(c) && USERNAME_PATTERN.matcher(c).matches();
    }

    @Override
    public boolean validate() {
        boolean isValid;
        String input = getText().toString();
        Account account = FlipboardManager.instance.getUser().getAccount("flipboard");
        // A missing flipboard account leaves currentUsername null, so the first branch never
        // matches.
        String currentUsername = account != null ? account.userService.getScreenname() : null;

        // Branch order matters: the user's own name counts as valid before any other check, and
        // length is tested before the pattern so a 16-character name reports too long rather than
        // invalid characters.
        if (input.equals(currentUsername)) {
            setHelperText(getContext().getString(R.string.fl_account_username_status_current));
            setHelperTextColor(colorGray);
            isValid = true;
        } else if (input.isEmpty()) {
            if (allowEmptyInput) {
                setHelperText(getContext().getString(R.string.optional));
                setHelperTextColor(colorGray);
                isValid = true;
            } else {
                setHelperText(getContext().getString(R.string.fl_account_reason_required));
                setHelperTextColor(colorRed);
                isValid = false;
            }
        } else if (input.length() > 15) {
            setHelperText(getContext().getString(R.string.fl_account_reason_too_long));
            setHelperTextColor(colorRed);
            isValid = false;
        } else if (!isValidUsername(input)) {
            setHelperText(getContext().getString(R.string.fl_account_reason_invalid_characters));
            setHelperTextColor(colorRed);
            isValid = false;
        } else if (lastResponse != null && input.equals(lastResponse.username)) {
            if (lastResponse.available) {
                setHelperText(getContext().getString(R.string.fl_account_username_status_available));
                setHelperTextColor(colorGray);
                isValid = true;
            } else {
                setHelperText(getContext().getString(R.string.fl_account_reason_taken));
                setHelperTextColor(colorRed);
                isValid = false;
            }
        } else {
            // A well-formed name with no matching server answer stays invalid while the check is
            // pending, so isValid() reports false until the answer for exactly this text arrives.
            setHelperText(getContext().getString(R.string.fl_account_username_status_checking));
            setHelperTextColor(colorGray);
            isValid = false;
        }
        valid = isValid;
        return isValid;
    }

    @Override
    public boolean isValid() {
        // Returns the flag cached by the last validate() rather than checking again.
        return valid;
    }

    public void setAllowEmptyInput(boolean allow) {
        // Revalidates at once so the empty-input message and flag follow the new rule without
        // waiting for an edit.
        allowEmptyInput = allow;
        validate();
        if (onStateChangedListener != null) {
            onStateChangedListener.onStateChanged();
        }
    }

    public void setOnStateChangedListener(OnStateChangedListener l) {
        onStateChangedListener = l;
    }

    public interface OnStateChangedListener {
        void onStateChanged();
    }

    /**
     * Asks the server whether the typed username is free. The answer becomes the field's last
     * response, and on the main thread the field validates again and tells its listener.
     */
    static final class UsernameCheck implements Func1<Object, Observable<CheckUsernameResponse>> {
        private final UsernameEditText editText;

        UsernameCheck(UsernameEditText editText) {
            this.editText = editText;
        }

        @Override
        public Observable<CheckUsernameResponse> call(Object username) {
            return ObservableUtil.observeOnMain(FlapRequests.getClient().checkUsername(username.toString()).subscribeOn(Schedulers.io()))
                    .doOnNext(new Action1<CheckUsernameResponse>() {
                        @Override
                        public void call(CheckUsernameResponse response) {
                            // Must be stored before validate(), which compares
                            // lastResponse.username with the current text.
                            editText.lastResponse = response;
                            editText.validate();
                            if (editText.onStateChangedListener != null) {
                                editText.onStateChangedListener.onStateChanged();
                            }
                        }
                    });
        }
    }
}
