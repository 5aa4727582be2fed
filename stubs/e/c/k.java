// Stand-in: scrambled name for RxJava 1's rx.functions.FuncN, whose call(Object...) is written a(Object[]).
package e.c;

public interface k<R> {
    R a(Object[] args);
}
