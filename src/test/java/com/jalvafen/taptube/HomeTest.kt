/*
 * Drives the home screen, the folder and all-movies lists, and search against the server's movie
 * catalog, checking the item count of each list and what each tap opens. openedMovie reads the
 * Movie serializable that the detail screen receives, so a tap is checked by the movie it passes
 * on. The exact counts depend on the catalog the server serves. Other tests cover recreating the
 * activity, the insufficient-balance dialog, a number with no subscription and the folder screen's
 * error state.
 */
package com.jalvafen.taptube

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.jalvafen.data.model.movie.Movie
import com.jalvafen.taptube.ui.base.BaseFragment
import com.jalvafen.taptube.ui.home.HomeFragment
import com.jalvafen.taptube.utils.SharePref
import com.smarteist.autoimageslider.SliderView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Home, the folder list and search. */
@RunWith(RobolectricTestRunner::class)
class HomeTest : AppTest() {
    private val phone = "959934567890"

    private fun BaseFragment.list(id: Int) = requireView().findViewById<RecyclerView>(id)

    private fun MainActivity.openedMovie() =
        screen<BaseFragment>().requireArguments().getSerializable("movie") as Movie

    @Test
    fun homeFillsRowsAndOpensMovies() {
        server.markPaying(phone)
        val activity = launch(phone)
        val home = activity.screen<HomeFragment>()
        // The rows fill asynchronously, so the test waits until all five lists have items before
        // it asserts exact counts.
        waitFor("rows") { listOf(R.id.rvPopular, R.id.rvAction, R.id.rvNew, R.id.rvKid, R.id.rvAll).all { home.list(it).adapter!!.itemCount > 0 } }
        assertEquals(2, home.list(R.id.rvPopular).adapter!!.itemCount)
        assertEquals(2, home.list(R.id.rvAction).adapter!!.itemCount)
        assertEquals(1, home.list(R.id.rvNew).adapter!!.itemCount)
        assertEquals(1, home.list(R.id.rvKid).adapter!!.itemCount)
        assertEquals(6, home.list(R.id.rvAll).adapter!!.itemCount)
        assertEquals(View.VISIBLE, home.requireView().findViewById<View>(R.id.lyPopular).visibility)
        assertEquals(7, home.requireView().findViewById<SliderView>(R.id.imageSlider).adapter!!.count)
        assertEquals(4, home.list(R.id.rvCategory).adapter!!.itemCount)

        // Tapping the first popular movie opens detail with Golden Pagoda as its movie argument.
        home.list(R.id.rvPopular).tap(0)
        assertEquals(R.id.nav_detail, activity.destination())
        assertEquals("Golden Pagoda", activity.openedMovie().name)
    }

    @Test
    fun homeAfterRotationDrawsInTheNewActivity() {
        // The controller is kept so the activity can be recreated later, as a rotation would.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().navController.navigate(R.id.nav_home)
        idle()
        controller.recreate()
        // After recreate, the fragment's view must have been inflated with the new activity as its
        // context.
        assertSame(controller.get(), controller.get().screen<HomeFragment>().requireView().context)
    }

    @Test
    fun categoryRowOpensItsScreens() {
        server.markPaying(phone)
        val activity = launch(phone)
        // Positions 0 to 3 open favorite, folder, download and web view, in that order. Popping
        // back after each tap returns to home, so the next tap lands on the home list.
        val expected = listOf(R.id.nav_favorite, R.id.nav_folder_by_movie, R.id.nav_download, R.id.nav_webview)
        expected.forEachIndexed { position, destination ->
            activity.screen<HomeFragment>().list(R.id.rvCategory).tap(position)
            assertEquals(destination, activity.destination())
            activity.navController.popBackStack()
            idle()
        }
    }

    @Test
    fun insufficientBalanceOffersSubscribeOrLogout() {
        // With enoughBalance false, launch shows the insufficient-amount dialog.
        server.markPaying(phone, enoughBalance = false)
        val activity = launch(phone)
        assertEquals(app.getString(R.string.lb_insufficient_amount), dialogMessage())
        // Positive opens subscribe with the phone as its argument. The second launch checks that
        // negative logs out instead.
        latestMaterialDialog().getActionButton(WhichButton.POSITIVE).performClick()
        idle()
        assertEquals(R.id.nav_subscribe, activity.destination())
        assertEquals(phone, activity.screen<BaseFragment>().requireArguments().getString("phone"))

        val second = launch(phone)
        assertEquals(app.getString(R.string.lb_insufficient_amount), dialogMessage())
        latestMaterialDialog().getActionButton(WhichButton.NEGATIVE).performClick()
        idle()
        assertEquals(R.id.nav_macg, second.destination())
        assertEquals("-", SharePref(app).phoneNumber)
    }

    @Test
    fun nonSubscriberGoesToSplash() {
        // The number is not marked paying, so the app ends on splash. The check runs
        // asynchronously, hence the wait.
        val activity = launch(phone)
        waitFor("splash") { activity.destination() == R.id.nav_splash }
    }

    @Test
    fun seeAllOpensFolderOrAllMovies() {
        server.markPaying(phone)
        val activity = launch(phone)
        activity.screen<HomeFragment>().requireView().findViewById<View>(R.id.lbActionAll).performClick()
        idle()
        val folder = activity.screen<BaseFragment>()
        // The folder list holds a header plus two movies, so index 1 is the first movie, and its
        // category_id must be 1.
        waitFor("folder 1") { folder.list(R.id.recycler_view).adapter!!.itemCount == 3 }  // header and two movies
        folder.list(R.id.recycler_view).tap(1)
        assertEquals("1", activity.openedMovie().category_id)

        // inclusive is false, so home stays on top of the back stack.
        activity.navController.popBackStack(R.id.nav_home, false)
        idle()
        activity.screen<HomeFragment>().requireView().findViewById<View>(R.id.lbMovieNewAll).performClick()
        idle()
        val all = activity.screen<BaseFragment>()
        waitFor("all movies") { all.list(R.id.recycler_view).adapter!!.itemCount == 7 }

        // With the server stopped, opening folder 2 must show the error label.
        server.stop()
        activity.navController.navigate(R.id.nav_folder_by_movie, androidx.core.os.bundleOf("folderId" to 2))
        idle()
        val failed = activity.screen<BaseFragment>().requireView().findViewById<View>(R.id.lbError)
        waitFor("the error") { failed.visibility == View.VISIBLE }
    }

    @Test
    fun searchShowsMatchesAndOpensThem() {
        server.markPaying(phone)
        val activity = launch(phone)
        shadowOf(activity).clickMenuItem(R.id.action_search)
        idle()
        assertEquals(R.id.nav_search, activity.destination())
        // Typing alone starts the search; no button is pressed. The query night gives two results,
        // and index 1 is Night Market.
        activity.findViewById<EditText>(R.id.edSearch).setText("night")
        val search = activity.screen<BaseFragment>()
        waitFor("results") { search.list(R.id.recycler_view).adapter!!.itemCount == 2 }
        search.list(R.id.recycler_view).tap(1)
        assertEquals("Night Market", activity.openedMovie().name)
    }
}
