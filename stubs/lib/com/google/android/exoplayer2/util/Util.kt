// Stand-in for ExoPlayer 2: utilities.
package com.google.android.exoplayer2.util

import android.content.Context

object MimeTypes {
    const val TEXT_VTT = "text/vtt"
    const val APPLICATION_SUBRIP = "application/x-subrip"
}

object Util {
    /**
     * Unlike ExoPlayer's, this string carries no app version and no ExoPlayerLib version at its
     * end.
     */
    fun getUserAgent(context: Context, applicationName: String) =
        "$applicationName (Linux; Android ${android.os.Build.VERSION.RELEASE})"
}
