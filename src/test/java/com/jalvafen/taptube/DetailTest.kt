/*
 * Exercises the detail screen against the local server. Each test calls server.markPaying for one
 * number, launches MainActivity with that number stored and navigates straight to the detail
 * destination. The Movie it passes is fetched from the server's api/movies list. Requests really
 * cross the network, so any check that depends on a reply polls with waitFor instead of asserting
 * right after a click. The tests cover play and share intents, the full-screen player result,
 * favorites, downloads and the favorites list.
 */
package com.jalvafen.taptube

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.deevvdd.androidvimeoplayer.model.PlayerState
import com.deevvdd.androidvimeoplayer.view.VimeoPlayerActivity
import com.deevvdd.androidvimeoplayer.view.VimeoPlayerView
import com.google.gson.Gson
import com.jalvafen.data.model.movie.Movie
import com.jalvafen.taptube.ui.auth.user.UserInformationFragment
import com.jalvafen.taptube.ui.base.BaseFragment
import com.jalvafen.taptube.ui.detail.DetailFragment
import com.jalvafen.taptube.ui.detail.DetailViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The detail screen and favorites. */
@RunWith(RobolectricTestRunner::class)
class DetailTest : AppTest() {
    /**
     * This number is both passed to markPaying and stored by launch, so the app and the server
     * agree on it.
     */
    private val phone = "959945678901"
    /**
     * This is the same base URL the Retrofit client uses. The server listens there, and the
     * expected play URL is built from it.
     */
    private val base get() = app.getString(R.string.api_base_url)

    /**
     * Fetches synchronously on the test thread, parses the reply as MovieData and picks the movie
     * by id. first throws if the server has no such id.
     */
    private fun movie(id: Int): Movie {
        // Retrofit base URLs end in "/", so appending api/movies forms the full path.
        val text = java.net.URL(base + "api/movies").readText()
        val all = Gson().fromJson(text, com.jalvafen.data.model.movie.MovieData::class.java).video
        return all.first { it.id == id }
    }

    private fun MainActivity.openDetail(movie: Movie): DetailFragment {
        // Navigates without the list screens. idle() runs the pending fragment transaction so that
        // screen() finds the new fragment.
        navController.navigate(R.id.nav_detail, bundleOf("movie" to movie))
        idle()
        return screen()
    }

    /**
     * Compares the resource the icon was built from, not pixels, so assertions can use drawable
     * ids.
     */
    private fun DetailFragment.favIcon() =
        shadowOf(requireView().findViewById<AppCompatImageView>(R.id.ivFav).drawable).createdFromResId

    @Test
    fun detailShowsMoviePlaysAndShares() {
        server.markPaying(phone)
        val activity = launch(phone)
        val detail = activity.openDetail(movie(3))
        val view = detail.requireView()
        assertEquals("Rain Letters", view.findViewById<TextView>(R.id.lbName).text.toString())
        assertEquals(app.getString(R.string.lb_new_movie), view.findViewById<TextView>(R.id.lbCategory).text.toString())
        assertEquals("Two pen friends meet after twenty years.", view.findViewById<TextView>(R.id.lyDescription).text.toString())

        var play: Intent? = null
        // The click sits inside the loop because the URL comes from a request. Each pass clicks,
        // takes the next started intent and stops once its url extra is non-empty.
        waitFor("the play url") {
            view.findViewById<View>(R.id.playButton).performClick()
            play = shadowOf(activity).nextStartedActivity
            play?.getStringExtra("url").isNullOrEmpty().not()
        }
        // The !! is needed because play is captured and reassigned in the lambda, so Kotlin cannot
        // smart-cast it.
        assertEquals(VideoViewActivity::class.java.name, play!!.component!!.className)
        assertEquals(base + "media/rain-letters.mp4", play!!.getStringExtra("url"))

        view.findViewById<View>(R.id.lyShare).performClick()
        // Sharing goes through a chooser. The real send intent sits in EXTRA_INTENT, and its
        // EXTRA_TEXT is the lb_web_link string.
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals(app.getString(R.string.lb_web_link), share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun fullscreenResultMovesThePlayer() {
        server.markPaying(phone)
        val activity = launch(phone)
        val detail = activity.openDetail(movie(1))
        val player = detail.requireView().findViewById<VimeoPlayerView>(R.id.vimeoPlayer)
        // Clicking the player starts the full-screen activity for a result. The test reads the
        // recorded start instead of running that activity.
        player.performClick()
        val fullscreen = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(VimeoPlayerActivity::class.java.name, fullscreen.component!!.className)

        val result = Intent().putExtra("RESULT_STATE_VIDEO_PLAY_AT", 42f).putExtra("RESULT_STATE_PLAYER_STATE", "PAUSED")
        // This simulates the return by calling onActivityResult with the fragment's own request
        // code; time 42 and state PAUSED must be applied to the inline player.
        detail.onActivityResult(DetailFragment.REQUEST_CODE, Activity.RESULT_OK, result)
        assertEquals(42f, player.currentTime)
        assertEquals(PlayerState.PAUSED, player.playerState)
    }

    @Test
    fun favoriteAddsAndRemovesWithItsIcon() {
        server.markPaying(phone)
        val activity = launch(phone)
        val detail = activity.openDetail(movie(2))
        // Waiting for the border icon means the check request has answered "not a favorite", so
        // the click adds rather than removes.
        waitFor("checked") { detail.favIcon() == R.drawable.baseline_favorite_border_24 }
        detail.requireView().findViewById<View>(R.id.lyFavorite).performClick()
        waitFor("added") { detail.favIcon() == R.drawable.baseline_favorite_24 }
        // single() also asserts that exactly one add request reached the server; its
        // video_category must be movie 2's category text.
        assertEquals(app.getString(R.string.lb_action_movie), server.favoritesAdded.single().get("video_category").asString)
        // This second click is on the filled icon, so it removes the favorite again.
        detail.requireView().findViewById<View>(R.id.lyFavorite).performClick()
        waitFor("removed") { detail.favIcon() == R.drawable.baseline_favorite_border_24 }
    }

    @Test
    fun downloadStartsTasksAndOpensManager() {
        server.markPaying(phone)
        val activity = launch(phone)
        // The storage permissions are granted before the download click, so no permission request
        // interrupts it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val detail = activity.openDetail(movie(4))
        detail.requireView().findViewById<View>(R.id.lyDownload).performClick()
        assertEquals(app.getString(R.string.lb_starting_download_movie), dialogMessage())
        // Downloads go in a folder named by the movie id under getBaseDir.
        val folder = File(com.jalvafen.taptube.utils.Utils.getBaseDir(app), "4")
        // Waits for the video to reach exactly 65536 bytes and for both subtitle files to exist.
        // Subtitles are saved under their language type, here en and my.
        waitFor("files") { File(folder, "little-kite.mp4").length() == 65536L && File(folder, "en").exists() && File(folder, "my").exists() }
        // The dialog's positive button is expected to open the download manager.
        latestMaterialDialog().getActionButton(WhichButton.POSITIVE).performClick()
        idle()
        assertEquals(R.id.nav_download, activity.destination())
        // Once the detail screen is left, nothing may still observe downloadModelStatus on the
        // ViewModel stored for that fragment.
        assertFalse(ViewModelProvider(detail).get(DetailViewModel::class.java).downloadModelStatus.hasObservers())
    }

    @Test
    fun favoritesListAndUserPage() {
        server.markPaying(phone)
        val activity = launch(phone)
        activity.navController.navigate(R.id.nav_favorite)
        idle()
        // This number has no favorites yet, so the list screen shows the empty-favorites error.
        assertEquals(app.getString(R.string.lb_empty_favorite_error), waitForText(activity.screen(), R.id.lbError))

        val detail = activity.openDetail(movie(5))
        waitFor("checked") { detail.favIcon() == R.drawable.baseline_favorite_border_24 }
        detail.requireView().findViewById<View>(R.id.lyFavorite).performClick()
        waitFor("added") { detail.favIcon() == R.drawable.baseline_favorite_24 }

        activity.navController.navigate(R.id.nav_user)
        idle()
        val user = activity.screen<UserInformationFragment>()
        assertEquals("${app.getString(R.string.lb_phone)} $phone", user.requireView().findViewById<TextView>(R.id.lbPhone).text.toString())
        // After one add, the favorites line must start with the label followed by " 1 ".
        waitForText(user, R.id.lbFavorite).let { assertTrue(it, it.startsWith(app.getString(R.string.lbFavoriteVideo) + " 1 ")) }

        user.requireView().findViewById<View>(R.id.btnFavorite).performClick()
        idle()
        val favorites = activity.screen<BaseFragment>()
        val list = favorites.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // The list fills only after the favorites request returns, so the test waits for exactly
        // one item.
        waitFor("favorites") { list.adapter!!.itemCount == 1 }
        list.tap(0)
        // The tapped row is the movie with id 5 that was just added, and it reaches the new screen
        // as its "movie" argument.
        assertEquals("Golden Pagoda", (activity.screen<BaseFragment>().requireArguments().getSerializable("movie") as Movie).name)
    }

    /**
     * Polls until the text is non-empty, because the label is filled only after a reply arrives.
     */
    private fun waitForText(fragment: BaseFragment, id: Int): String {
        val view = fragment.requireView().findViewById<TextView>(id)
        waitFor("text") { view.text.isNotEmpty() }
        return view.text.toString()
    }
}
