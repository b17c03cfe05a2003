/*
 * Shows a row of category labels read once from Utils.getCategories, underlining the one whose id
 * equals the selected type and passing a tapped category to itemClick. A tap does not move the
 * underline by itself: the caller must call setCategoryChange, which then rebinds every row.
 */
package com.jalvafen.taptube.ui.home.widgets

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvafen.taptube.R
import com.jalvafen.taptube.utils.Utils
import com.jalvafen.taptube.utils.hide
import com.jalvafen.taptube.utils.show

class CategoryAdapter(
    private val context: Context,
    val itemClick: (Utils.Category) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.CVH>() {

    /**
     * Read once when the adapter is built; rows index straight into it by position.
     */
    val list = Utils.getCategories(context)
    /**
     * Id of the selected category, not a position; it starts at 1, so the category with id 1 is
     * underlined before any call to setCategoryChange.
     */
    private var type = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CVH {
        return CVH(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_text_layout,
                parent,
                false
            )
        )
    }

    /**
     * All rows are rebound because only the selected id is stored, not the positions of the old
     * and new selections.
     */
    fun setCategoryChange(type: Int) {
        this.type = type
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: CVH, position: Int) {
        holder.onBind(list[position])
    }

    inner class CVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun onBind(category: Utils.Category) {
            itemView.findViewById<AppCompatTextView>(R.id.lbCategoryName).text = category.name
            // Both branches set the underline explicitly, because a recycled view still shows
            // whatever state its previous category left.
            if (type == category.id) {
                itemView.findViewById<View>(R.id.underline_view).show()
            } else {
                itemView.findViewById<View>(R.id.underline_view).hide()
            }
            itemView.setOnClickListener {
                itemClick.invoke(category)
            }
            // The last row always replaces the name set above with styled HTML text, so that
            // category's own name is never shown.
            if (adapterPosition == list.size - 1) {
                itemView.findViewById<AppCompatTextView>(R.id.lbCategoryName).text = Html.fromHtml(
                        "<font color=#21409a>Tap</font> <font color=#f15a31>Tube</font> \u1021\u1000\u103c\u1031\u102c\u1004\u103a\u1038"
                    )
            }
        }
    }
}
