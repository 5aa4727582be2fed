// Stand-in: scrambled name for RxJava 1's rx.functions.Action1 (call(T) keeps its name).
package e.c;

public interface b_2<T> extends rx.functions.Action1<T> {
}
