// Stand-in: scrambled name for Kotlin's kotlin.jvm.functions.Function0 (the stdlib is served).
package b.c.a;

public interface a_2<R> extends kotlin.jvm.functions.Function0<R> {
}
