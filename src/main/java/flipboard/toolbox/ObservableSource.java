package flipboard.toolbox;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Something that observers can watch for messages.
 */
public interface ObservableSource<S, M, D> {

    void addObserver(DataObservable<S, M, D> observer);

    /**
     * Keeps the observers of a source and sends them its messages. Observers may be added or
     * removed at any time, from any thread, also while a message is being sent.
     */
    class Notifier<S, M, D> implements ObservableSource<S, M, D> {
        private final S source;
        private final List<DataObservable<S, M, D>> observers = new CopyOnWriteArrayList<>();

        public Notifier(S source) {
            this.source = source;
        }

        @Override
        public void addObserver(DataObservable<S, M, D> observer) {
            observers.add(observer);
        }

        public void removeObserver(DataObservable<S, M, D> observer) {
            observers.remove(observer);
        }

        public List<DataObservable<S, M, D>> observers() {
            return observers;
        }

        /**
         * Calls each observer in the order they were added, on the calling thread.
         */
        public void notifyObservers(M message, D data) {
            for (DataObservable<S, M, D> observer : observers) {
                observer.onChanged(source, message, data);
            }
        }
    }
}
