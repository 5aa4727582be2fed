// Stand-in: scrambled name for RxJava 1's Observable, extending the served rx.Observable. Each
// scrambled member maps to the real operator that its callers' use shows, and returns an f_2 again.
package e;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Emitter;
import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

public class f_2<T> extends Observable<T> {

    /** Observable.OnSubscribe. */
    public interface a_2<T> extends Observable.OnSubscribe<T> {
    }

    /**
     * Observable.Operator, whose call(Subscriber) keeps its name and takes and gives the scrambled
     * Subscriber {@link l}: the subscriber for the items that come in, made around the one they go to.
     */
    public interface b_2<R, T> {
        l<? super T> call(l<? super R> child);
    }

    /** Observable.Transformer, whose call is written a(f_2). */
    public interface c_2<T, R> {
        f_2<R> a(f_2<T> source);
    }

    protected f_2(Observable.OnSubscribe<T> onSubscribe) {
        super(onSubscribe);
    }

    /**
     * Stand-in plumbing, no scrambled member: the served Observable under this name (itself when it
     * already is one), so that Observables made by the served libraries (Retrofit) join scrambled chains.
     */
    public static <T> f_2<T> wrap(Observable<T> observable) {
        if (observable instanceof f_2) {
            return (f_2<T>) observable;
        }
        return new f_2<T>(observable::unsafeSubscribe);
    }

    // ---- static factories

    /** just(T). */
    public static <T> f_2<T> a(T value) {
        return wrap(Observable.just(value));
    }

    /** from(Iterable): each item of the list, in order. */
    public static <T> f_2<T> a(Iterable<? extends T> items) {
        return wrap(Observable.<T>from(items));
    }

    /** error(Throwable). */
    public static <T> f_2<T> a(Throwable error) {
        return wrap(Observable.<T>error(error));
    }

    /** zip(Iterable, FuncN): the function of the first item of each, then of the second of each, and so on. */
    public static <R> f_2<R> a(List<? extends Observable<?>> sources, final e.c.k<? extends R> zipper) {
        return wrap(Observable.zip(sources, new rx.functions.FuncN<R>() {
            @Override
            public R call(Object... args) {
                return zipper.a(args);
            }
        }));
    }

    /** timer(long, TimeUnit): one 0L after the delay. */
    public static f_2<Long> b(long delay, TimeUnit unit) {
        return wrap(Observable.timer(delay, unit));
    }

    /** create(OnSubscribe). */
    public static <T> f_2<T> a(final a_2<T> onSubscribe) {
        // The scrambled OnSubscribe takes the scrambled Subscriber, so the served one is handed on as an l.
        return wrap(Observable.unsafeCreate(new Observable.OnSubscribe<T>() {
            @Override
            public void call(Subscriber<? super T> subscriber) {
                onSubscribe.call(l.wrap((Subscriber<T>) subscriber));
            }
        }));
    }

    /** create(Action1&lt;Emitter&gt;, BackpressureMode), handing the emitter on as a {@link d_2}. */
    public static <T> f_2<T> a(final Action1<d_2<T>> emitterAction, d_2.a_2 mode) {
        return wrap(Observable.create(new Action1<Emitter<T>>() {
            @Override
            public void call(Emitter<T> emitter) {
                emitterAction.call(d_2.of(emitter));
            }
        }, mode.real));
    }

    // ---- a(...)

    /** observeOn(Scheduler). */
    public final f_2<T> a(Scheduler scheduler) {
        return wrap(observeOn(scheduler));
    }

    /** compose(Transformer). */
    public final <R> f_2<R> a(c_2<T, R> transformer) {
        return transformer.a(this);
    }

    /** lift(Operator): the subscriber below is handed to the operator as an {@link l} passing calls on to it. */
    public final <R> f_2<R> a(final b_2<? extends R, ? super T> operator) {
        return wrap(lift(new Observable.Operator<R, T>() {
            @Override
            public Subscriber<? super T> call(Subscriber<? super R> child) {
                return operator.call(l.wrap(child));
            }
        }));
    }

    /** buffer(boundary): the items gathered until each emission of the boundary. */
    public final f_2<List<T>> a(Observable<?> boundary) {
        return wrap(buffer(boundary));
    }

    /** doOnError(Action1&lt;Throwable&gt;). */
    public final f_2<T> a(Action1<? super Throwable> onError) {
        return wrap(doOnError(onError));
    }

    /** doOnCompleted(Action0). */
    public final f_2<T> a(Action0 onCompleted) {
        return wrap(doOnCompleted(onCompleted));
    }

    /** subscribe(Subscriber). */
    public final Subscription a(Subscriber<? super T> subscriber) {
        return subscribe(subscriber);
    }

    /** subscribe(Observer). */
    public final Subscription a(Observer<? super T> observer) {
        return subscribe(observer);
    }

    /** The static subscribe(Subscriber, Observable): the subscriber subscribes to the observable. */
    public static <T> m a(Subscriber<? super T> subscriber, Observable<T> observable) {
        return m.of(observable.subscribe(subscriber));
    }

    // ---- b(...)

    /** subscribeOn(Scheduler). */
    public final f_2<T> b(Scheduler scheduler) {
        return wrap(subscribeOn(scheduler));
    }

    /** filter(Func1). */
    public final f_2<T> b(Func1<? super T, Boolean> predicate) {
        return wrap(filter(predicate));
    }

    /** doOnNext(Action1). */
    public final f_2<T> b(Action1<? super T> onNext) {
        return wrap(doOnNext(onNext));
    }

    /** doOnSubscribe(Action0). */
    public final f_2<T> b(Action0 onSubscribe) {
        return wrap(doOnSubscribe(onSubscribe));
    }

    /** take(int). */
    public final f_2<T> b(int count) {
        return wrap(take(count));
    }

    // ---- c(...)

    /** flatMap(Func1). */
    public final <R> f_2<R> c(Func1<? super T, ? extends Observable<? extends R>> mapper) {
        return wrap(flatMap(mapper));
    }

    /** concatWith(Observable). */
    public final f_2<T> c(Observable<? extends T> next) {
        return wrap(concatWith(next));
    }

    /** debounce(long, TimeUnit). */
    public final f_2<T> c(long timeout, TimeUnit unit) {
        return wrap(debounce(timeout, unit));
    }

    /** subscribe(Action1). */
    public final Subscription c(Action1<? super T> onNext) {
        return subscribe(onNext);
    }

    // ---- d(...) to i()

    /** map(Func1). */
    public final <R> f_2<R> d(Func1<? super T, ? extends R> mapper) {
        return wrap(map(mapper));
    }

    /** doOnTerminate(Action0). */
    public final f_2<T> d(Action0 onTerminate) {
        return wrap(doOnTerminate(onTerminate));
    }

    /** toBlocking().single(): waits for the one value. */
    public final T d() {
        return toBlocking().single();
    }

    /** first(): the first item only (an error when there is none). */
    public final f_2<T> e() {
        return wrap(first());
    }

    /** doAfterTerminate(Action0). */
    public final f_2<T> e(Action0 afterTerminate) {
        return wrap(doAfterTerminate(afterTerminate));
    }

    /** timeout(long, TimeUnit). */
    public final f_2<T> e(long timeout, TimeUnit unit) {
        return wrap(timeout(timeout, unit));
    }

    /** onErrorReturn(Func1): the function's value in place of an error. */
    public final f_2<T> e(Func1<? super Throwable, ? extends T> resumeFunction) {
        return wrap(onErrorReturn(resumeFunction));
    }

    /** asObservable(): the items only, hiding what made them (such as a Subject). */
    public final f_2<T> f() {
        return wrap(asObservable());
    }

    /** takeUntil(Func1): passes items on, and completes after the first one the predicate accepts. */
    public final f_2<T> f(Func1<? super T, Boolean> stopPredicate) {
        return wrap(takeUntil(stopPredicate));
    }

    /** cache(): one upstream subscription, whose items every subscriber receives. */
    public final f_2<T> h() {
        return wrap(cache());
    }

    /** subscribe(). */
    public final Subscription i() {
        return subscribe();
    }

    /** toList(): one list of all the items, when they have completed. */
    public final f_2<java.util.List<T>> j() {
        return wrap(toList());
    }
}
