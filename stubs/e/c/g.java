// Stand-in: scrambled name for RxJava 1's rx.functions.Func1 (call(T) keeps its name).
package e.c;

public interface g<T, R> extends rx.functions.Func1<T, R> {
}
