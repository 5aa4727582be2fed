package flipboard.app;

import flipboard.app.flipping.FlipStateNotifier;
import rx.functions.Func1;

/**
 * Picks, from the app's flip-state events, those that say flipping has come to rest, as when
 * the first page is on screen after start.
 */
public final class AppInitMapper implements Func1<FlipStateNotifier.FlipStateEvent, Boolean> {
    private static final AppInitMapper instance = new AppInitMapper();

    public static AppInitMapper getInstance() {
        return instance;
    }

    @Override
    public Boolean call(FlipStateNotifier.FlipStateEvent event) {
        return event.state == FlipStateNotifier.FlipState.FLIPS_IDLE;
    }
}
