package flipboard.toolbox;

import java.util.List;

/**
 * Base of a class that is itself the source of its messages: it sends them with
 * {@link #notifyObservers} to the observers added to it.
 */
public class ObservableBase<S, M, D> implements ObservableSource<S, M, D> {
    @SuppressWarnings("unchecked")
    private final transient ObservableSource.Notifier<S, M, D> notifier = new ObservableSource.Notifier<>((S) this);

    @Override
    public void addObserver(DataObservable<S, M, D> observer) {
        notifier.addObserver(observer);
    }

    public void removeObserver(DataObservable<S, M, D> observer) {
        notifier.removeObserver(observer);
    }

    public List<DataObservable<S, M, D>> observers() {
        return notifier.observers();
    }

    public void notifyObservers(M message, D data) {
        notifier.notifyObservers(message, data);
    }
}
