/*
 * Plays a downloaded video from local storage in fullscreen, with optional subtitle files taken
 * from the same download folder. onCreate reads a DownloadItem from the JSON intent extra and
 * collects every non-mp4 file in baseDir/id into srtList. It then calls initlizePlayer, which
 * builds either a plain progressive source or a merged source of the video plus the first
 * subtitle. Cues are drawn by a separate SubtitleView rather than the player's built-in one.
 * Picking another subtitle rebuilds the merged source and seeks back. The lifecycle methods pause
 * and resume playback, and onDestroy releases the player.
 */
package com.jalvafen.taptube.ui.download

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.jalvafen.data.model.Subtitle
import com.jalvafen.taptube.R
import com.jalvafen.taptube.ui.base.Label
import com.jalvafen.taptube.utils.Utils
import com.jalvafen.taptube.utils.fromHtml
import com.jalvafen.taptube.utils.hide
import com.jalvafen.taptube.utils.show
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.SingleSampleMediaSource
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.ui.SubtitleView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.util.Util
import com.google.gson.Gson
import timber.log.Timber
import zlc.season.rxdownload4.file
import java.io.File

class OfflinePlayer : AppCompatActivity() {

    /**
     * Set in onCreate before initlizePlayer runs; both the video source and the subtitle sources
     * read through it, so it must exist before any build method is called.
     */
    private lateinit var dataSourceFactory: DefaultDataSourceFactory
    /**
     * The id names the subfolder that is scanned for subtitles, and the url is resolved to a local
     * file when a source is built.
     */
    private lateinit var extraModel: DownloadItem
    /**
     * Filled in onCreate before initlizePlayer reads it; its order matches the dialog entries, so
     * a dialog index maps straight back to an element.
     */
    private var srtList: MutableList<Subtitle> = mutableListOf()
    /**
     * Null before initlizePlayer and after releasePlayer, which is why every use goes through a
     * safe call.
     */
    private var player: SimpleExoPlayer? = null


    /**
     * Labels are built in srtList order. A type of "en" or "my", in any case, gets a localized
     * label, and any other type is shown as is. Since type comes from the file name, a file named
     * "EN" is shown as English.
     */
    private fun showSrtChooseDialog() {
        var texts = mutableListOf<String>()
        srtList.forEach {
            if (it.type.toLowerCase() == "en")
                texts.add(getString(R.string.lb_english))
            else if (it.type.toLowerCase() == "my")
                texts.add(getString(R.string.lb_myanmar))
            else
                texts.add(it.type)
        }

        MaterialDialog(this).apply {
            title(text = fromHtml(getString(R.string.lb_choose_srt)).toString())
            listItemsSingleChoice(
                items = texts
            ) { _, index, _ ->
                changeSrtSource(srtUrl = srtList[index].url)
            }
            positiveButton(text = fromHtml(getString(R.string.btn_change)))
            show()

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the screen on during playback; immersive mode is set before the layout is
        // inflated.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemUI()
        setContentView(R.layout.layout_offline_player)
        dataSourceFactory = DefaultDataSourceFactory(
            this,
            Util.getUserAgent(this, getString(R.string.app_name))
        )
        // The "extra" string must hold a DownloadItem serialized as JSON.
        val extraString = intent.getStringExtra("extra")
        val gson = Gson()
        extraModel = gson.fromJson(extraString, DownloadItem::class.java)
        findViewById<Label>(R.id.lbName).apply {
            text = extraModel.name
        }

        findViewById<AppCompatImageView>(R.id.ivClose).apply {
            setOnClickListener {
                finish()
            }
        }


        val baseDir = Utils.getBaseDir(this)
        val fileStorePath = File(baseDir, extraModel.id)
        if (fileStorePath.exists()) {

            // listFiles can return null, and the safe call then skips the scan. Any file whose
            // path lacks ".mp4" counts as a subtitle: a folder holding video.mp4 and en gives one
            // entry, en.
            fileStorePath.listFiles()?.forEach {
                Timber.d("Exist Child $it")
                if (!it.absolutePath.contains(".mp4")) {
                    addSrtFile(
                        file = it
                    )
                }
            }
        }
        findViewById<AppCompatImageView>(R.id.ivCaption).setOnClickListener {
            showSrtChooseDialog()
        }
        initlizePlayer(extraModel)

    }

    /**
     * Stores the file's absolute path together with its bare name; the name later serves as the
     * subtitle type in the dialog labels.
     */
    private fun addSrtFile(file: File) {
        srtList.add(
            Subtitle(
                file.absolutePath,
                file.name
            )
        )
    }

    /**
     * Lazy, so the lookup happens only after setContentView, when the controller listener first
     * fires.
     */
    private val lyTopInfo: ConstraintLayout by lazy { findViewById<ConstraintLayout>(R.id.lyTopInfo) }
    private fun initlizePlayer(model: DownloadItem) {
        player = SimpleExoPlayer.Builder(this).build()
        findViewById<PlayerView>(R.id.playerView).apply {
            player = this@OfflinePlayer.player
        }

        // When subtitles exist, the first one starts active and the caption button is shown;
        // otherwise the button is hidden and only the video is played.
        if (srtList.isNotEmpty()) {
            findViewById<AppCompatImageView>(R.id.ivCaption).show()
            val contentSource =
                buildMergeMeidaSource(url = model.url, srtPath = srtList.first().url)
            player?.playWhenReady = true
            // Cues go to the separate SubtitleView, and the PlayerView's own subtitle view is
            // hidden so text is not drawn twice.
            player?.addTextOutput { cues ->
                findViewById<SubtitleView>(R.id.subtitle).setCues(cues)
            }
            findViewById<PlayerView>(R.id.playerView).apply {
                subtitleView?.visibility = View.GONE
            }
            player?.prepare(contentSource)
        } else {
            findViewById<AppCompatImageView>(R.id.ivCaption).hide()
            val contentSource = buildContentDataSource(
                url = model.url,
                dataSourceFactory = dataSourceFactory
            )
            player?.playWhenReady = true
            player?.addTextOutput { cues ->
                findViewById<SubtitleView>(R.id.subtitle).setCues(cues)
            }
            findViewById<PlayerView>(R.id.playerView).apply {
                subtitleView?.visibility = View.GONE
            }
            player?.prepare(contentSource)
        }


        findViewById<PlayerView>(R.id.playerView).apply {
            setControllerHideOnTouch(true)
        }

        findViewById<PlayerView>(R.id.playerView).apply {
            // Shows the top bar with the name and close button together with the playback
            // controls, and hides it when they hide.
            setControllerVisibilityListener(PlayerControlView.VisibilityListener {
                if (it == View.VISIBLE)
                    lyTopInfo.show()
                else
                    lyTopInfo.hide()
            })
        }
    }

    /**
     * prepare restarts the new source from the beginning, so the position is saved first and
     * restored afterwards. At 65000 ms, the video is re-prepared with the new subtitle and then
     * seeks to 65000.
     */
    private fun changeSrtSource(srtUrl: String) {
        val ps = player?.currentPosition


        player?.prepare(buildMergeMeidaSource(url = extraModel.url, srtPath = srtUrl))

        ps?.let {
            player?.seekTo(it)


        }
    }


    /**
     * Clearing the reference turns later lifecycle calls into no-ops.
     */
    private fun releasePlayer() {
        if (player != null) {

            player?.release()
            player = null
        }
    }


    override fun onResume() {
        super.onResume()

        // Only resumes playback; the player is kept across pause and resume and released only in
        // onDestroy.
        player?.playWhenReady = true
    }

    override fun onDestroy() {
        super.onDestroy()
        releasePlayer()
    }


    override fun onPause() {
        super.onPause()

        player?.playWhenReady = false
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive flags are applied again whenever the window regains focus, for example after
        // the subtitle dialog closes.
        if (hasFocus) {
            hideSystemUI()
        }
    }

    private fun hideSystemUI() {
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    private fun showSystemUI() {
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }


    /**
     * The download library's file() maps the download URL to its stored local file, so playback
     * reads that absolute path and not the URL itself.
     */
    private fun buildContentDataSource(
        url: String,
        dataSourceFactory: DataSource.Factory
    ): ProgressiveMediaSource {
        return ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(Uri.parse(url.file().absolutePath))

    }

    /**
     * Merging puts the video and one subtitle on a single timeline, so they stay in sync.
     */
    private fun buildMergeMeidaSource(url: String, srtPath: String): MergingMediaSource {
        val subtitle = addSrtSource(dataSourceFactory, path = srtPath)
        return MergingMediaSource(
            buildContentDataSource(
                url = url,
                dataSourceFactory = dataSourceFactory
            ), subtitle
        )
    }

    /**
     * The whole file is loaded as one text sample, labeled as VTT with language "my" whatever its
     * name; C.TIME_UNSET leaves its duration unspecified.
     */
    private fun addSrtSource(
        dataSourceFactory: DataSource.Factory,
        path: String
    ): SingleSampleMediaSource {
        return SingleSampleMediaSource(
            Uri.parse(path),
            dataSourceFactory,
            Format.createTextSampleFormat(
                null,
                MimeTypes.TEXT_VTT,
                Format.NO_VALUE,
                "my",
                null
            ),
            C.TIME_UNSET
        )
    }

    private fun sourceWithEnlishSubtitle(dataSourceFactory: DataSource.Factory): SingleSampleMediaSource {
        val sampleUrl =
            "http://media.example/subtitles/jellies.srt"

        return SingleSampleMediaSource(
            Uri.parse(sampleUrl),
            dataSourceFactory,
            Format.createTextSampleFormat(
                null,
                MimeTypes.APPLICATION_SUBRIP,
                Format.NO_VALUE,
                "en",
                null
            ),
            C.TIME_UNSET
        )
    }
}
