package flipboard.toolbox.rx

import rx.Observable
import rx.functions.Func1

/**
 * For flatMap: emits the items of each list one by one (nothing for a null list).
 */
class FlattenFunc<T> : Func1<List<T>?, Observable<T>> {
    override fun call(items: List<T>?): Observable<T> = Observable.from(items ?: emptyList())
}
