package flipboard.toolbox.rx

import rx.functions.Func1

/** For filter: lets through only values that are not null. */
class NotNullFilter<T> : Func1<T?, Boolean> {
    override fun call(value: T?): Boolean = value != null
}
