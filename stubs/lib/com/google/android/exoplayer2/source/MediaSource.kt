// Stand-in for ExoPlayer 2: media sources that keep what they were built from.
package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.upstream.DataSource

interface MediaSource

class ProgressiveMediaSource private constructor(val uri: Uri) : MediaSource {
    /**
     * The factory is never used here, unlike in ExoPlayer, whose factory loads the media through
     * it.
     */
    class Factory(private val dataSourceFactory: DataSource.Factory) {
        fun createMediaSource(uri: Uri) = ProgressiveMediaSource(uri)
    }
}

class SingleSampleMediaSource(val uri: Uri, dataSourceFactory: DataSource.Factory, val format: Format, val durationUs: Long) : MediaSource

class MergingMediaSource(vararg val mediaSources: MediaSource) : MediaSource
