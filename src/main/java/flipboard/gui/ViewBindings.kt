package flipboard.gui

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.support.v7.widget.RecyclerView
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Property delegates that look up a child view or a dimension the first time the property is read,
 * and keep it: `val title by bindView<TextView>(R.id.title)`, `val size by dimen(R.dimen.size)`.
 */
fun <V : View> View.bindView(id: Int): ReadOnlyProperty<Any?, V> = Lazy { findViewById<V>(id) ?: missing(id, this) }

fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Any?, V> = Lazy { findViewById<V>(id) ?: missing(id, this) }

/** A dimension in pixels, from the view's resources. */
fun View.dimen(id: Int): ReadOnlyProperty<Any?, Int> = Lazy { resources.getDimensionPixelSize(id) }

fun View.bindDimen(id: Int): ReadOnlyProperty<Any?, Int> = dimen(id)

/** A string from the view's resources. */
fun View.bindString(id: Int): ReadOnlyProperty<Any?, String> = Lazy { resources.getString(id) }

/** A dimension in pixels. */
fun dimen(resources: Resources, id: Int): ReadOnlyProperty<Any?, Int> = Lazy { resources.getDimensionPixelSize(id) }

/** The same delegates under the names that some callers use. */
object ViewBindings {
    fun <V : View> bindView(view: View, id: Int): ReadOnlyProperty<Any?, V> = view.bindView(id)

    fun <V : View> bindView(holder: RecyclerView.ViewHolder, id: Int): ReadOnlyProperty<Any?, V> = holder.itemView.bindView(id)

    fun bindDimen(view: View, id: Int): ReadOnlyProperty<Any?, Int> = view.dimen(id)

    fun dimen(context: Context, id: Int): ReadOnlyProperty<Any?, Int> = dimen(context.resources, id)

    fun bindDimension(resources: Resources, id: Int): ReadOnlyProperty<Any?, Int> = dimen(resources, id)

    fun bindContextDimension(context: Context, id: Int): ReadOnlyProperty<Any?, Int> = dimen(context.resources, id)
}

private fun missing(id: Int, owner: Any): Nothing =
        throw IllegalStateException("View ID $id not found in ${owner.javaClass.simpleName}")

private class Lazy<T>(private val initializer: () -> T) : ReadOnlyProperty<Any?, T> {
    private var value: Any? = UNSET

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        if (value === UNSET) {
            value = initializer()
        }
        return value as T
    }

    private object UNSET
}
