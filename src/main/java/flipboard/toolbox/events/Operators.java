package flipboard.toolbox.events;

import java.util.List;
import java.util.concurrent.TimeUnit;
import rx.Observable;

/**
 * Steps for observables that the app uses in several places.
 */
public final class Operators {

    /**
     * Gathers the items that come within each unit of time into one list, and passes on only
     * the lists that have items: a burst of events becomes one list per unit.
     */
    public static final class Throttle<T> implements Observable.Transformer<T, List<T>> {
        private final TimeUnit unit;

        public Throttle(TimeUnit unit) {
            this.unit = unit;
        }

        @Override
        public Observable<List<T>> call(Observable<T> source) {
            return source.buffer(1, unit).filter(list -> !list.isEmpty());
        }
    }
}
