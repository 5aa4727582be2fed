package flipboard.app;

import flipboard.app.flipping.FlipStateNotifier;
import rx.functions.Action1;

/**
 * Ends the cold-start trace once the first page is on screen and flipping has come to rest (the
 * events that AppInitMapper lets through). Later events find the trace already stopped.
 */
public final class AppInitSubscriber implements Action1<FlipStateNotifier.FlipStateEvent> {
    private static final AppInitSubscriber instance = new AppInitSubscriber();

    public static AppInitSubscriber getInstance() {
        return instance;
    }

    @Override
    public void call(FlipStateNotifier.FlipStateEvent event) {
        FlipboardApplication.instance.stopColdStartTrace();
    }
}
