package flipboard.gui;

import flipboard.model.flapresponse.CheckUsernameResponse;
import flipboard.service.FlapRequests;
import flipboard.toolbox.ObservableUtil;
import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Asks the server whether the typed username is free. The answer becomes the field's last
 * response, and on the main thread the field validates again and tells its listener.
 */
final class UsernameEditText$1 implements e.c.g<Object, Observable<CheckUsernameResponse>> {
    private final UsernameEditText editText;

    UsernameEditText$1(UsernameEditText editText) {
        this.editText = editText;
    }

    @Override
    public Observable<CheckUsernameResponse> call(Object username) {
        return ObservableUtil.observeOnMain(FlapRequests.getClient().checkUsername(username.toString()).subscribeOn(Schedulers.io()))
                .doOnNext(new Action1<CheckUsernameResponse>() {
                    @Override
                    public void call(CheckUsernameResponse response) {
                        editText.lastResponse = response;
                        editText.validate();
                        if (editText.onStateChangedListener != null) {
                            editText.onStateChangedListener.onStateChanged();
                        }
                    }
                });
    }
}
