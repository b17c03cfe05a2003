// Stand-in for the AndExoPlayer library (not served by any registry): a player view that keeps
// the source it is given and renders no video.
package com.potyvideo.library

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class AndExoPlayerView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var source: String? = null
        private set

    fun setSource(source: String?) {
        this.source = source
    }
}
