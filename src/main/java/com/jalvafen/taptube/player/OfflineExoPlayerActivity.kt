package com.jalvafen.taptube.player

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.jalvafen.taptube.R
import com.potyvideo.library.AndExoPlayerView

class OfflineExoPlayerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offline_exo_player)
        // Only the "url" extra drives playback; "path" and "name" are not read.
        val videoURI = intent.getStringExtra("url")
        findViewById<AndExoPlayerView>(R.id.andExoPlayerView).setSource(videoURI)
    }
}
