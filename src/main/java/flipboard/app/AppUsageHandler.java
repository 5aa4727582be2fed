package flipboard.app;

import flipboard.util.FlipboardUtils;
import rx.functions.Action1;

/**
 * The app's handler for Rx errors that no subscriber handled (see RxErrorHandler): each one is
 * sent to the crash reporter as a non-fatal report.
 */
public final class AppUsageHandler implements Action1<Throwable> {
    private static final AppUsageHandler instance = new AppUsageHandler();

    public static AppUsageHandler getInstance() {
        return instance;
    }

    @Override
    public void call(Throwable throwable) {
        FlipboardUtils.reportCrash(throwable, "Unhandled Rx error");
    }
}
