package flipboard.toolbox.events;

import rx.Observable;
import rx.subjects.BehaviorSubject;

/**
 * Events like {@link EventBus}, except that each new observer gets the latest event first.
 */
public class StickyEventBus<T> {
    private final BehaviorSubject<T> subject = BehaviorSubject.create();

    public synchronized void post(T event) {
        subject.onNext(event);
    }

    public Observable<T> events() {
        return subject;
    }

    /** The latest event, or null before the first. */
    public T getLatest() {
        return subject.getValue();
    }
}
