// Stand-in: scrambled name for RxJava 1's rx.internal.operators.OperatorOnErrorResumeNextViaFunction
// (final in the served jar, so delegated to): on error, continue with the Observable the function gives.
package e.d.a;

import e.f_2;
import e.l;
import rx.Observable;
import rx.functions.Func1;
import rx.internal.operators.OperatorOnErrorResumeNextViaFunction;

public final class am<T> implements f_2.b_2<T, T> {
    private final OperatorOnErrorResumeNextViaFunction<T> operator;

    public am(Func1<? super Throwable, ? extends Observable<? extends T>> resumeFunction) {
        this.operator = new OperatorOnErrorResumeNextViaFunction<T>(resumeFunction);
    }

    @Override
    public l<? super T> call(l<? super T> child) {
        return l.wrap(operator.call(child));
    }
}
