// Stand-in: scrambled second name of RxJava 1's Observable for Kotlin callers, pointing at the served
// rx.Observable (so that Retrofit's RxJava adapter can make it); e.f_2 holds the scrambled members.
package e

typealias f<T> = rx.Observable<T>
