// Stand-in for the sange list library (not served by any registry): a paged list of items.
package zlc.season.sange

open class DataSource<T> {
    internal val items = mutableListOf<T>()
    internal var onChanged: () -> Unit = {}

    interface LoadCallback<T> {
        fun setResult(data: List<T>?)
    }

    open fun loadInitial(loadCallback: LoadCallback<T>) {}

    open fun loadAfter(loadCallback: LoadCallback<T>) {}

    open fun removeItem(t: T) {
        items.remove(t)
        onChanged()
    }
}
