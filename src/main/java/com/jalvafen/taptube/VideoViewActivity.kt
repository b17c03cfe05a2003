/*
 * Plays one URL in a full-screen view. getIntent stores the URL under a private extra key.
 * onCreate builds a VideoView in code, attaches media controls, sets the URI and starts playing at
 * once.
 */
package com.jalvafen.taptube

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity

/**
 * Plays the movie url that the detail screen requested.
 */
class VideoViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val videoView = VideoView(this)
        setContentView(videoView)
        videoView.setMediaController(MediaController(this))
        videoView.setVideoURI(Uri.parse(intent.getStringExtra(EXTRA_URL)))
        videoView.start()
    }

    companion object {
        private const val EXTRA_URL = "url"

        /**
         * Callers have to use getIntent, because EXTRA_URL is private and onCreate reads only that
         * key.
         */
        fun getIntent(context: Context, url: String): Intent =
            Intent(context, VideoViewActivity::class.java).putExtra(EXTRA_URL, url)
    }
}
