// Stand-in for ExoPlayer 2's UI: views that keep their player and cues and draw no video.
package com.google.android.exoplayer2.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.text.Cue

class PlayerView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * Setting a player here wires nothing to this view, unlike ExoPlayer's PlayerView, which feeds
     * the player's cues into its subtitle view.
     */
    var player: SimpleExoPlayer? = null
    val subtitleView: SubtitleView? = SubtitleView(context).also { addView(it) }
    private var hideOnTouch = true
    private var controllerVisible = true
    private var visibilityListener: PlayerControlView.VisibilityListener? = null

    init {
        // a tap shows or hides the (absent) controls, as the real view does
        setOnClickListener {
            if (controllerVisible && !hideOnTouch) return@setOnClickListener
            controllerVisible = !controllerVisible
            visibilityListener?.onVisibilityChange(if (controllerVisible) VISIBLE else GONE)
        }
    }

    fun setControllerHideOnTouch(hideOnTouch: Boolean) {
        this.hideOnTouch = hideOnTouch
    }

    fun setControllerVisibilityListener(listener: PlayerControlView.VisibilityListener?) {
        visibilityListener = listener
    }
}

class PlayerControlView {
    fun interface VisibilityListener {
        fun onVisibilityChange(visibility: Int)
    }
}

class SubtitleView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var shown: List<Cue>? = null
    val cues get() = shown

    fun setCues(cues: List<Cue>?) {
        shown = cues
    }
}
