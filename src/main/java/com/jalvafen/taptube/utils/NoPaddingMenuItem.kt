/*
 * An ImageView that acts as a menu item. After setMenuData binds it to a Menu and an item id, it
 * shows that item's icon and uses the title as its content description. A click runs the item's
 * action through the Menu, and a long press shows the title in a toast. setMenuData must run
 * before any click, since both listeners dereference the stored menu and item with !!.
 */
package com.jalvafen.taptube.utils

import android.content.Context
import android.util.AttributeSet
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.Toast

class NoPaddingMenuItem(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int
) : ImageView(context, attrs, defStyle) {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : this(context, attrs, ATTR_STYLE)

    companion object {
        val ATTR_STYLE = android.R.attr.actionButtonStyle
    }

    private var mMenu: Menu? = null
    private var mMenuItem: MenuItem? = null

    private val mOnClick = View.OnClickListener { mMenu!!.performIdentifierAction(mMenuItem!!.getItemId(), 0) }

    private val mOnLongClick = View.OnLongClickListener {
        Toast.makeText(it.context, mMenuItem!!.title, Toast.LENGTH_SHORT).show()
        // Returning true consumes the long press, so no click follows it.
        true
    }

    init {
        setOnClickListener(mOnClick)
        setOnLongClickListener(mOnLongClick)
        setMinimumWidth(0)
        // Zero minimum width and a 4-pixel padding on the right side only keep the icons tightly
        // packed.
        setPadding(0, 0, 4, 0)
    }

    fun setMenuData(menu: Menu, id: Int) {
        mMenu = menu
        mMenuItem = menu.findItem(id)
        setId(id)
        setImageDrawable(mMenuItem!!.icon)
        setContentDescription(mMenuItem!!.title)
    }
}
