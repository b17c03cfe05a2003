package com.jalvafen.taptube.ui.base

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * The app's text view.
 */
class Label(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs)
