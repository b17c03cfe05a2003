/*
 * Drives real downloads through the task managers against the local test server, then checks the
 * download list screen, its row buttons and the two offline players. The download helper starts
 * one video task and two subtitle tasks into a per-id folder under Utils.getBaseDir, waits until
 * all three files are on disk, and returns the JSON extra that the rows and players read back.
 * Tests that stop the server put a new instance on the same port into the inherited server field,
 * so every URL built from base stays valid. Each test calls launch before it touches any screen or
 * player.
 */
package com.jalvafen.taptube

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.getRecyclerView
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.SingleSampleMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.Gson
import com.jalvafen.taptube.player.OfflineExoPlayerActivity
import com.jalvafen.taptube.ui.base.BaseFragment
import com.jalvafen.taptube.ui.download.DownloadItem
import com.jalvafen.taptube.ui.download.OfflinePlayer
import com.jalvafen.taptube.utils.Utils
import com.jalvafen.taptube.utils.createSrtTaskManager
import com.jalvafen.taptube.utils.createTaskManager
import com.potyvideo.library.AndExoPlayerView
import java.io.File
import java.util.Date
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import zlc.season.rxdownload4.manager.start

/** The download manager and the offline players. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest : AppTest() {
    /**
     * This is a getter, so it reads the string resource on each access. Every media URL below is
     * this base followed by media/<token>.<ext>.
     */
    private val base get() = app.getString(R.string.api_base_url)

    /**
     * There is one folder per movie id. The video is saved under its token name and each subtitle
     * under its bare language code, which is how the tests find the files later.
     */
    private fun folder(id: String) = File(Utils.getBaseDir(app), id)

    /** Starts a movie's downloads as the detail screen does: the video and its two subtitles. */
    private fun download(id: String, token: String, createdAt: Date = Date()): String {
        // The extra is the Gson JSON of a DownloadItem that carries the id, the video URL, the
        // token as its name and createdAt. The same string is later compared with the watch
        // intent's extra.
        val extra = Gson().toJson(DownloadItem(id, "${base}media/$token.mp4", token, "", createdAt))
        createTaskManager("${base}media/$token.mp4", extra, folder(id).absolutePath).start()
        // Subtitles use their own task manager, with the language code as the saved file name. The
        // folder therefore ends up holding token.mp4, en and my.
        listOf("en", "my").forEach { createSrtTaskManager("${base}media/$token.$it.vtt", folder(id).absolutePath, it).start() }
        // The tasks run asynchronously, so the helper polls until the video is 65536 bytes long
        // and both subtitle files exist. Checking the size alone could return while the subtitles
        // are still missing.
        waitFor("the files") { File(folder(id), "$token.mp4").length() == 65536L && File(folder(id), "my").exists() && File(folder(id), "en").exists() }
        return extra
    }

    /**
     * It navigates and waits for idle before reading the screen, so the list it returns belongs to
     * the newly shown download fragment.
     */
    private fun MainActivity.rows(): RecyclerView {
        navController.navigate(R.id.nav_download)
        idle()
        return screen<BaseFragment>().requireView().findViewById(R.id.recycler_view)
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun downloadIsFetchedForReal() {
        launch()
        download("1", "night-run")
        // A byte-for-byte comparison with what the server serves shows that the file was actually
        // fetched, not just created.
        assertArrayEquals(server.videoBytes("night-run"), File(folder("1"), "night-run.mp4").readBytes())
        assertEquals("WEBVTT\n\n00:00:00.000 --> 00:00:02.000\nNight Run\n", File(folder("1"), "en").readText())
    }

    @Test
    fun managerListsTodaysTasksAndDeletesOlderOnes() {
        val activity = launch()
        // This date is 2 * 24 * 3600 * 1000 = 172,800,000 ms before now. It is older than today,
        // so the screen should drop this task and delete its file.
        download("1", "night-run", Date(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L))
        download("4", "little-kite")
        val rows = activity.rows()
        // Only the task created today remains, so the adapter holds one row.
        assertEquals(1, rows.adapter!!.itemCount)
        val row = rows.row(0)
        assertEquals("little-kite", row.text(R.id.tv_name))
        assertEquals(app.getString(R.string.completed_text), row.text(R.id.tv_status))
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.btn_watch).visibility)
        assertFalse(File(folder("1"), "night-run.mp4").exists())
        assertTrue(File(folder("4"), "little-kite.mp4").exists())
    }

    @Test
    fun rowStartsPausesAndWatches() {
        val activity = launch()
        val url = "${base}media/little-kite.mp4"
        val extra = Gson().toJson(DownloadItem("4", url, "little-kite", "", Date()))
        // The server is stopped before the task starts, so the download fails and the row must
        // show the failed status with its start button.
        server.stop()
        createTaskManager(url, extra, folder("4").absolutePath).start()
        val row = activity.rows().row(0)
        waitFor("failed") { row.text(R.id.tv_status) == app.getString(R.string.failed_text) }
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.btn_start).visibility)

        // A new server on the same port keeps the task's URL valid. The field is reassigned so
        // that the later byte check reads from the running instance.
        server = StandInServer(server.port).start()
        // Pause is clicked right after start, so the row should settle on paused with start
        // visible again.
        row.findViewById<View>(R.id.btn_start).performClick()
        row.findViewById<View>(R.id.btn_pause).performClick()
        idle()
        assertEquals(app.getString(R.string.paused_text), row.text(R.id.tv_status))
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.btn_start).visibility)

        row.findViewById<View>(R.id.btn_start).performClick()
        waitFor("completed") { row.text(R.id.tv_status) == app.getString(R.string.completed_text) }
        assertArrayEquals(server.videoBytes("little-kite"), File(folder("4"), "little-kite.mp4").readBytes())

        // Watch passes the row's stored JSON and the video URL to OfflinePlayer as the extra and
        // url extras. The shadow records the intent instead of starting the activity.
        row.findViewById<View>(R.id.btn_watch).performClick()
        val watch = shadowOf(activity).nextStartedActivity
        assertEquals(OfflinePlayer::class.java.name, watch.component!!.className)
        assertEquals(extra, watch.getStringExtra("extra"))
        assertEquals(url, watch.getStringExtra("url"))
    }

    @Test
    fun cancelKeepsTheFileAndDeleteRemovesIt() {
        val activity = launch()
        download("4", "little-kite")
        download("5", "golden-pagoda")
        val rows = activity.rows()
        // Cancel removes the first row from the list but leaves its video on disk.
        rows.row(0).findViewById<View>(R.id.btn_cancel).performClick()
        idle()
        assertEquals(1, rows.adapter!!.itemCount)
        assertTrue(File(folder("4"), "little-kite.mp4").exists())

        // After the cancel, the only row left is download 5. Its delete icon removes the row, that
        // folder's video and its en subtitle.
        rows.row(0).findViewById<View>(R.id.ivDelete).performClick()
        idle()
        assertEquals(0, rows.adapter!!.itemCount)
        assertFalse(File(folder("5"), "golden-pagoda.mp4").exists())
        assertFalse(File(folder("5"), "en").exists())
    }

    @Test
    fun offlinePlayerSwitchesSubtitleKeepingPosition() {
        launch()
        val extra = download("4", "little-kite")
        // The url extra is the remote address, yet the player must play the local file in the
        // folder named by the extra's id.
        val intent = Intent(app, OfflinePlayer::class.java).putExtra("extra", extra).putExtra("url", "${base}media/little-kite.mp4")
        val player = Robolectric.buildActivity(OfflinePlayer::class.java, intent).setup().get()
        val exo = player.findViewById<PlayerView>(R.id.playerView).player!!
        // The merged source holds the local video at index 0 and one subtitle at index 1. Only the
        // subtitle's folder is checked, because either language may be loaded first.
        val first = exo.mediaSource as MergingMediaSource
        assertEquals(File(folder("4"), "little-kite.mp4").absolutePath, (first.mediaSources[0] as ProgressiveMediaSource).uri.toString())
        assertEquals(folder("4").absolutePath, File((first.mediaSources[1] as SingleSampleMediaSource).uri.toString()).parent)

        // Seeking to 5000 ms before the switch lets the test check that rebuilding the source
        // keeps the position.
        exo.seekTo(5000)
        player.findViewById<View>(R.id.ivCaption).performClick()
        idle()
        val dialog = latestMaterialDialog()
        val choices = dialog.getRecyclerView()
        // The titles are collected and the Myanmar row is looked up by its label, so the test does
        // not depend on the order in which the dialog lists the languages.
        val names = (0 until choices.adapter!!.itemCount).map { choices.row(it).findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_title).text.toString() }
        assertEquals(setOf(app.getString(R.string.lb_english), app.getString(R.string.lb_myanmar)), names.toSet())
        val myanmar = names.indexOf(app.getString(R.string.lb_myanmar))
        choices.row(myanmar).performClick()
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        idle()
        // After confirming, the source is rebuilt with the my file as the subtitle, and the
        // position is still 5000.
        val switched = exo.mediaSource as MergingMediaSource
        assertEquals(File(folder("4"), "my").absolutePath, (switched.mediaSources[1] as SingleSampleMediaSource).uri.toString())
        assertEquals(5000L, exo.currentPosition)

        // Close must finish the activity.
        player.findViewById<View>(R.id.ivClose).performClick()
        assertTrue(player.isFinishing)
    }

    @Test
    fun exoPlayerActivityPlaysItsUrl() {
        launch()
        val intent = Intent(app, OfflineExoPlayerActivity::class.java).putExtra("url", "${base}media/night-run.mp4")
        val activity = Robolectric.buildActivity(OfflineExoPlayerActivity::class.java, intent).setup().get()
        // The url extra must reach the AndExoPlayerView source unchanged.
        assertEquals("${base}media/night-run.mp4", activity.findViewById<AndExoPlayerView>(R.id.andExoPlayerView).source)
    }
}
