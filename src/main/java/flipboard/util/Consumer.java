package flipboard.util;

/**
 * Receives the values a walk or search finds, one by one.
 */
public interface Consumer<T> {
    void accept(T value);
}
