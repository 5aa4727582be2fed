// Stand-in: scrambled name for RxJava 1's rx.functions.Action0. Its one method is written a() by its
// callers; it is also an Action0 (call() runs a()), so it passes wherever the served RxJava wants one.
package e.c;

public interface a_2 extends rx.functions.Action0 {
    void a();

    @Override
    default void call() {
        a();
    }
}
