package flipboard.toolbox.events;

import e.f_2;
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

    public f_2<T> asObservable() {
        return f_2.wrap(subject);
    }
}
