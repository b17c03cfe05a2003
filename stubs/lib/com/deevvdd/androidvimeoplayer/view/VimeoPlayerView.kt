// Stand-in for the Android Vimeo player library (not served by any registry): a player view that
// keeps what it is given (video, url, position, play state) and renders no video.
package com.deevvdd.androidvimeoplayer.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleObserver
import com.deevvdd.androidvimeoplayer.model.PlayerState

class VimeoPlayerView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs), LifecycleObserver {
    class Options(var originalControls: Boolean = true)

    val defaultOptions = Options()
    var videoId = 0
        private set
    var url: String? = null
        private set
    var currentTime = 0f
        private set
    var playerState = PlayerState.UNKNOWN
        private set

    fun initialize(isAutoPlayEnabled: Boolean, videoId: Int, referrer: String, videoHash: String?, url: String) {
        this.videoId = videoId
        this.url = url
        if (isAutoPlayEnabled) play()
    }

    /** A tap on the player asks for fullscreen. */
    fun setFullscreenClickListener(listener: (View) -> Unit) = setOnClickListener { listener(it) }

    fun seekTo(time: Float) {
        currentTime = time
    }

    fun play() {
        playerState = PlayerState.PLAYING
    }

    fun pause() {
        playerState = PlayerState.PAUSED
    }
}
