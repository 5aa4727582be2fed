// Stand-in: scrambled name for RxJava 1's rx.subjects.PublishSubject, delegating to the served one.
package e.i;

import rx.subjects.PublishSubject;

public final class b_2<T> extends d_2<T, T> {

    private b_2() {
        super(PublishSubject.<T>create());
    }

    /** PublishSubject.create(). */
    public static <T> e.i.b_2<T> k() {
        return new e.i.b_2<T>();
    }

    /** toSerialized(). */
    public d_2<T, T> l() {
        return new d_2<T, T>(this);
    }
}
