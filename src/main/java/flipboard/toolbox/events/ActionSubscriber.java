package flipboard.toolbox.events;

/**
 * A subscriber that acts on the values and errors it is given: the {@link DefaultSubscriber}
 * under the name that callers use.
 */
public class ActionSubscriber<T> extends DefaultSubscriber<T> {
}
