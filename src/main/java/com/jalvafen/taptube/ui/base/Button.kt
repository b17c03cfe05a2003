package com.jalvafen.taptube.ui.base

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/**
 * The app's button.
 */
class Button(context: Context, attrs: AttributeSet? = null) : AppCompatButton(context, attrs)
