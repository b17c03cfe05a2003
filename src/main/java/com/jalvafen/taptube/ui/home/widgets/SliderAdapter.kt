/*
 * Shows a fixed set of seven image pages in an auto image slider. The slider asks getCount for the
 * page count and builds holders through onCreateViewHolder, each one inflating a layout that holds
 * a single ImageView. It then calls onBindViewHolder for each position, where Glide loads the
 * bundled drawable picked by that position into the holder's ImageView.
 */
package com.jalvafen.taptube.ui.home.widgets

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.jalvafen.taptube.R
import com.smarteist.autoimageslider.SliderViewAdapter

class SliderAdapter(private val context: Context) : SliderViewAdapter<SliderAdapter.SliderAdapterVH>() {

    /**
     * The slider calls this once for each holder it needs, and binding can then reuse that holder
     * for any position.
     */
    override fun onCreateViewHolder(parent: ViewGroup): SliderAdapter.SliderAdapterVH {
        val inflate = LayoutInflater.from(parent.getContext()).inflate(
            R.layout.image_slider_layout_item, null)

        return SliderAdapterVH(inflate)
    }

    override fun onBindViewHolder(viewHolder: SliderAdapter.SliderAdapterVH, position: Int) {
        // Positions 0 to 6 map in order to the drawables one to seven, so position 3 loads four.
        when (position) {
            0 -> {
                // Glide.with(itemView) ties the load to that view's lifecycle, and into() replaces
                // any earlier load on the same ImageView when a holder is bound again.
                Glide.with(viewHolder.itemView)
                    .load(R.drawable.one)
                    .into(viewHolder.imageViewBackground)
            }
            1 -> {
                Glide.with(viewHolder.itemView)
                    .load(R.drawable.two)
                    .into(viewHolder.imageViewBackground)
            }
            2 -> {
                Glide.with(viewHolder.itemView)
                    .load(R.drawable.three)
                    .into(viewHolder.imageViewBackground)
            }
            3 -> {
                Glide.with(viewHolder.itemView)
                    .load(R.drawable.four)
                    .into(viewHolder.imageViewBackground)
            }
            4 -> {
                Glide.with(viewHolder.itemView)
                    .load(R.drawable.five)
                    .into(viewHolder.imageViewBackground)
            }
            5 -> {
                Glide.with(viewHolder.itemView)
                    .load(R.drawable.six)
                    .into(viewHolder.imageViewBackground)
            }
            6 -> {
                Glide.with(viewHolder.itemView)
                    .load(R.drawable.seven)
                    .into(viewHolder.imageViewBackground)
            }
            else -> {
                Glide.with(viewHolder.itemView)
                    .load("https://images.pexels.com/photos/218983/pexels-photo-218983.jpeg?auto=compress&cs=tinysrgb&dpr=2&h=750&w=1260")
                    .into(viewHolder.imageViewBackground)
            }
        }

    }

    /**
     * This count of seven must stay in step with the number of drawable cases in onBindViewHolder.
     */
    override fun getCount() = 7

    /**
     * The holder looks up its ImageView once in init, so binding does not search the view tree
     * each time.
     */
    inner class SliderAdapterVH(var itemView: View) : SliderViewAdapter.ViewHolder(itemView) {
        var imageViewBackground: ImageView
        init {
            imageViewBackground = itemView.findViewById(R.id.iv_auto_image_slider)
        }
    }

}
