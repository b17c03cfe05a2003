// Stand-in for ExoPlayer 2 (its served versions lack the calls OfflinePlayer makes): a player that
// decodes nothing and keeps what it is given: the media source, position, play state and text outputs.
package com.google.android.exoplayer2

import android.content.Context
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.text.Cue

object C {
    const val TIME_UNSET = Long.MIN_VALUE + 1
}

class Format private constructor(val sampleMimeType: String, val language: String?) {
    companion object {
        const val NO_VALUE = -1

        fun createTextSampleFormat(id: String?, sampleMimeType: String, selectionFlags: Int, language: String?, drmInitData: Any?) =
            Format(sampleMimeType, language)
    }
}

class SimpleExoPlayer private constructor() {
    var playWhenReady = false
    var mediaSource: MediaSource? = null
        private set
    var currentPosition = 0L
        private set
    var isReleased = false
        private set
    val textOutputs = mutableListOf<(List<Cue>) -> Unit>()

    class Builder(context: Context) {
        fun build() = SimpleExoPlayer()
    }

    fun addTextOutput(output: (List<Cue>) -> Unit) {
        textOutputs += output
    }

    /** A new source starts from the beginning. */
    fun prepare(source: MediaSource) {
        mediaSource = source
        currentPosition = 0
    }

    fun seekTo(positionMs: Long) {
        currentPosition = positionMs
    }

    fun release() {
        isReleased = true
    }
}
