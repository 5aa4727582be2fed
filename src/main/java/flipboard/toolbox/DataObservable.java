package flipboard.toolbox;

/**
 * Observer of an {@link ObservableSource}: told of each message the source sends, with its data.
 */
public interface DataObservable<S, M, D> {
    void onChanged(S source, M message, D data);
}
