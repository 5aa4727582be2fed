package flipboard.toolbox.events;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;

/**
 * Events posted from any thread, passed on to whoever observes the bus at that time.
 */
public class EventBus<T> {
    private final SerializedSubject<T, T> subject = PublishSubject.<T>create().toSerialized();

    public void post(T event) {
        subject.onNext(event);
    }

    /** The events, buffered for an observer that takes them slower than they come (on the main thread). */
    public Observable<T> asObservable() {
        return subject.onBackpressureBuffer();
    }

    /** The events, under the name other callers use. */
    public Observable<T> events() {
        return asObservable();
    }

    /** The events that tell a type (Typed) that is one of these types. */
    public Observable<T> filter(final Object[] types) {
        final java.util.List<Object> wanted = java.util.Arrays.asList(types);
        return asObservable().filter(event -> event instanceof Typed && wanted.contains(((Typed) event).getType()));
    }

    /** An event that tells its type. */
    /** The events of these types, as {@link #filter}. */
    public Observable<T> ofTypes(Object... types) {
        return filter(types);
    }

    public interface Typed {
        Object getType();
    }
}
