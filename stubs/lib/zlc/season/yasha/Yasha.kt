// Stand-in for the yasha list library (not served by any registry): renders a YashaDataSource
// into a RecyclerView, one layout per item class, loading the next page at the end of the list.
package zlc.season.yasha

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import zlc.season.sange.DataSource

interface YashaItem {
    fun cleanUp() {}
}

open class YashaDataSource : DataSource<YashaItem>() {
    override fun removeItem(t: YashaItem) {
        t.cleanUp()
        super.removeItem(t)
    }
}

class YashaScope<T>(val data: T, val containerView: View)

class YashaItemDsl<T> {
    internal var layout = 0
    internal var bind: YashaScope<T>.() -> Unit = {}
    internal var attach: YashaScope<T>.() -> Unit = {}
    internal var detach: YashaScope<T>.() -> Unit = {}

    fun res(layoutId: Int) {
        layout = layoutId
    }

    fun onBind(block: YashaScope<T>.() -> Unit) {
        bind = block
    }

    fun onAttach(block: YashaScope<T>.() -> Unit) {
        attach = block
    }

    fun onDetach(block: YashaScope<T>.() -> Unit) {
        detach = block
    }
}

class YashaDsl {
    val renderers = mutableListOf<Pair<Class<*>, YashaItemDsl<*>>>()

    inline fun <reified T : YashaItem> renderItem(block: YashaItemDsl<T>.() -> Unit) {
        renderers += T::class.java to YashaItemDsl<T>().apply(block)
    }
}

fun RecyclerView.linear(dataSource: YashaDataSource, block: YashaDsl.() -> Unit) {
    layoutManager = LinearLayoutManager(context)
    adapter = YashaAdapter(dataSource, YashaDsl().apply(block).renderers)
}

@Suppress("UNCHECKED_CAST")
private class YashaAdapter(
    private val dataSource: YashaDataSource,
    private val renderers: List<Pair<Class<*>, YashaItemDsl<*>>>
) : RecyclerView.Adapter<YashaAdapter.Holder>() {
    private var loading = false
    private var ended = false

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        var scope: YashaScope<YashaItem>? = null
        var dsl: YashaItemDsl<YashaItem>? = null
    }

    private val callback = object : DataSource.LoadCallback<YashaItem> {
        override fun setResult(data: List<YashaItem>?) {
            loading = false
            if (data.isNullOrEmpty()) ended = true else dataSource.items.addAll(data)
            notifyDataSetChanged()
        }
    }

    init {
        dataSource.onChanged = { notifyDataSetChanged() }
        loading = true
        dataSource.loadInitial(callback)
    }

    override fun getItemCount() = dataSource.items.size

    override fun getItemViewType(position: Int) =
        renderers.indexOfFirst { it.first.isInstance(dataSource.items[position]) }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(renderers[viewType].second.layout, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val dsl = renderers[getItemViewType(position)].second as YashaItemDsl<YashaItem>
        holder.dsl = dsl
        holder.scope = YashaScope(dataSource.items[position], holder.itemView).also { dsl.bind(it) }
        if (position == itemCount - 1 && !loading && !ended) {
            loading = true
            holder.itemView.post { dataSource.loadAfter(callback) }
        }
    }

    override fun onViewAttachedToWindow(holder: Holder) {
        holder.scope?.let { holder.dsl?.attach?.invoke(it) }
    }

    override fun onViewDetachedFromWindow(holder: Holder) {
        holder.scope?.let { holder.dsl?.detach?.invoke(it) }
    }
}
