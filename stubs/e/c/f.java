// Stand-in: scrambled name for RxJava 1's rx.functions.Func0 (call() keeps its name).
package e.c;

public interface f<R> extends rx.functions.Func0<R> {
}
