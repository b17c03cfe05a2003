package com.jalvafen.taptube.player

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.jalvafen.taptube.R
import com.potyvideo.library.AndExoPlayerView

class OfflineExoPlayerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offline_exo_player)
        intent.getStringExtra("path")
        intent.getStringExtra("name")
        val videoURI = intent.getStringExtra("url")
        // Only the "url" extra drives playback. The "path" and "name" values read above are
        // discarded.
        findViewById<AndExoPlayerView>(R.id.andExoPlayerView).setSource(videoURI)
    }
}
