// Stand-in for the Android Vimeo player library (not served by any registry): the fullscreen
// player. It shows no video and hands the position and state it was started with back as its result.
package com.deevvdd.androidvimeoplayer.view

import android.app.Activity
import android.content.Context
import android.content.Intent

class VimeoPlayerActivity : Activity() {

    override fun onBackPressed() {
        setResult(RESULT_OK, Intent()
            .putExtra(RESULT_STATE_VIDEO_PLAY_AT, intent.getFloatExtra(RESULT_STATE_VIDEO_PLAY_AT, 0f))
            .putExtra(RESULT_STATE_PLAYER_STATE, intent.getStringExtra(RESULT_STATE_PLAYER_STATE)))
        finish()
    }

    companion object {
        const val RESULT_STATE_VIDEO_PLAY_AT = "RESULT_STATE_VIDEO_PLAY_AT"
        const val RESULT_STATE_PLAYER_STATE = "RESULT_STATE_PLAYER_STATE"

        fun createIntent(context: Context, orientation: String, vimeoPlayerView: VimeoPlayerView): Intent =
            Intent(context, VimeoPlayerActivity::class.java)
                .putExtra("orientation", orientation)
                .putExtra("url", vimeoPlayerView.url)
                .putExtra(RESULT_STATE_VIDEO_PLAY_AT, vimeoPlayerView.currentTime)
                .putExtra(RESULT_STATE_PLAYER_STATE, vimeoPlayerView.playerState.name)
    }
}
