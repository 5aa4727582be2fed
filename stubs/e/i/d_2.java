// Stand-in: scrambled name for RxJava 1's rx.subjects.Subject / SerializedSubject: an observable (f_2)
// that is also an Observer, delegating to a served Subject. new d_2(subject) serializes the subject.
package e.i;

import e.f_2;
import rx.Observer;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

public class d_2<T, R> extends f_2<R> implements Observer<T> {
    private final Subject<T, R> subject;

    /** new SerializedSubject(subject): onNext and the rest may then be called from any thread. */
    public d_2(d_2<T, R> subject) {
        this(new SerializedSubject<T, R>(subject.subject));
    }

    protected d_2(final Subject<T, R> subject) {
        super(subscriber -> subject.unsafeSubscribe(subscriber));
        this.subject = subject;
    }

    @Override
    public void onNext(T value) {
        subject.onNext(value);
    }

    @Override
    public void onError(Throwable error) {
        subject.onError(error);
    }

    @Override
    public void onCompleted() {
        subject.onCompleted();
    }
}
