package flipboard.toolbox;

/**
 * An observer told of each message as an event: the {@link DataObservable} form whose one method
 * is named onEvent, so that it can be added wherever a DataObservable is.
 */
public interface Observer<S, E, P> extends DataObservable<S, E, P> {
    void onEvent(S source, E event, P value);

    @Override
    default void onChanged(S source, E event, P value) {
        onEvent(source, event, value);
    }
}
