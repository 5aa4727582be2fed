package flipboard.toolbox;

/**
 * The {@link ObservableSource} of the classes that keep their observers in a Notifier and speak of
 * subscribing them.
 */
public interface Observable<S, E, P> extends ObservableSource<S, E, P> {

    class Notifier<S, E, P> extends ObservableSource.Notifier<S, E, P> implements Observable<S, E, P> {
        public Notifier(S source) {
            super(source);
        }

        public void subscribe(DataObservable<S, E, P> observer) {
            addObserver(observer);
        }
    }
}
