// Stand-in for the AutoImageSlider library (not served by any registry): a ViewPager that pages
// through a SliderViewAdapter and moves on by itself every scrollTimeInSec seconds.
package com.smarteist.autoimageslider

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

enum class IndicatorAnimations { WORM }

enum class SliderAnimations { SIMPLETRANSFORMATION }

abstract class SliderViewAdapter<VH : SliderViewAdapter.ViewHolder> {
    open class ViewHolder(val view: View)

    abstract fun getCount(): Int

    abstract fun onCreateViewHolder(parent: ViewGroup): VH

    abstract fun onBindViewHolder(viewHolder: VH, position: Int)
}

class SliderView(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    /**
     * This value is ignored here: this stub always moves forward and wraps to the first page,
     * while the library can also cycle left or back and forth.
     */
    var autoCycleDirection = 0
    var scrollTimeInSec = 2

    private val cycle = object : Runnable {
        override fun run() {
            val count = adapter?.count ?: 0
            if (count > 0) currentItem = (currentItem + 1) % count
            postDelayed(this, scrollTimeInSec * 1000L)
        }
    }

    fun <VH : SliderViewAdapter.ViewHolder> setSliderAdapter(sliderAdapter: SliderViewAdapter<VH>) {
        adapter = object : PagerAdapter() {
            override fun getCount() = sliderAdapter.getCount()

            override fun isViewFromObject(view: View, item: Any) = view === item

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val holder = sliderAdapter.onCreateViewHolder(container)
                sliderAdapter.onBindViewHolder(holder, position)
                container.addView(holder.view)
                return holder.view
            }

            override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
                container.removeView(item as View)
            }
        }
    }

    /** This stand-in draws no indicator and no page transform. */
    fun setIndicatorAnimation(animation: IndicatorAnimations) {}
    fun setSliderTransformAnimation(animation: SliderAnimations) {}
    fun setIndicatorSelectedColor(color: Int) {}
    fun setIndicatorUnselectedColor(color: Int) {}

    fun startAutoCycle() {
        removeCallbacks(cycle)
        postDelayed(cycle, scrollTimeInSec * 1000L)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(cycle)
        super.onDetachedFromWindow()
    }
}
