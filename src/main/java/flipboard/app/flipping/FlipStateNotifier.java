package flipboard.app.flipping;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * The app-wide stream of flip states: when a flip starts, when it is about to complete, and when
 * all flipping has come to rest.
 */
public final class FlipStateNotifier {
    private static final PublishSubject<FlipStateEvent> events = PublishSubject.create();
    private static final Observable<FlipStateEvent> instance = events;

    public enum FlipState {
        FLIP_STARTED, FLIP_WILL_COMPLETE, FLIPS_IDLE
    }

    public static final class FlipStateEvent {
        public final FlipState state;
        /** How far the flip has gone, 0 to 1 (0 while no flip is under way). */
        public float progress;

        public FlipStateEvent(FlipState state) {
            this.state = state;
        }
    }

    /** The flip-state events, as they happen from now on. */
    public static Observable<FlipStateEvent> getInstance() {
        return instance;
    }
}
