package flipboard.toolbox.events;

import e.f_2;
import rx.subjects.BehaviorSubject;

/**
 * Events like {@link EventBus}, except that each new observer gets the latest event first.
 */
public class StickyEventBus<T> {
    private final BehaviorSubject<T> subject = BehaviorSubject.create();

    public synchronized void post(T event) {
        subject.onNext(event);
    }

    public f_2<T> events() {
        return f_2.wrap(subject);
    }

    /** The latest event, or null before the first. */
    public T getLatest() {
        return subject.getValue();
    }
}
