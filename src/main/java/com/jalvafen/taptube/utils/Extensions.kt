/*
 * Holds small extensions for HTML text, visibility, Glide image loading and click listeners.
 */
package com.jalvafen.taptube.utils

import android.text.Spanned
import android.view.View
import android.widget.ImageView
import androidx.core.text.HtmlCompat
import com.bumptech.glide.Glide

fun String.fromHtml(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)

@JvmName("htmlOf")
fun fromHtml(text: String): Spanned = text.fromHtml()

/**
 * Plain text of an HTML string, as the dialogs use fromHtml().toString().
 */
fun String.toConverted(): String = fromHtml().toString()

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    // GONE also frees the view's layout space, unlike INVISIBLE.
    visibility = View.GONE
}

@JvmName("showView")
fun show(view: View) = view.show()

@JvmName("hideView")
fun hide(view: View) = view.hide()

fun View.expand() = show()

fun View.collapse() = hide()

fun ImageView.load(url: String) {
    Glide.with(this).load(url).into(this)
}

fun View.click(action: () -> Unit) = setOnClickListener { action() }
