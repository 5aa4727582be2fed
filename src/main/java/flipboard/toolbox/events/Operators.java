package flipboard.toolbox.events;

import java.util.List;
import java.util.concurrent.TimeUnit;

import e.f_2;

/**
 * Steps for observables that the app uses in several places.
 */
public final class Operators {

    /**
     * Gathers the items that come within each unit of time into one list, and passes on only
     * the lists that have items: a burst of events becomes one list per unit.
     */
    public static final class Throttle<T> implements f_2.c_2<T, List<T>> {
        private final TimeUnit unit;

        public Throttle(TimeUnit unit) {
            this.unit = unit;
        }

        @Override
        public f_2<List<T>> a(f_2<T> source) {
            return f_2.wrap(source.buffer(1, unit).filter(list -> !list.isEmpty()));
        }
    }
}
