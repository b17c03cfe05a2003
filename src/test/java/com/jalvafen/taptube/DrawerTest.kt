/*
 * Checks that each drawer entry and each toolbar menu item opens its destination with the expected
 * arguments. It also checks that the all-movies entry toggles the category panel and that both
 * logout paths reset the stored phone number. The tap helper clicks a view inside nav_view and
 * waits for idle, so navigation has settled before destination() is read. Where a test needs a
 * signed-in user, the phone is marked paying on the server before launch.
 */
package com.jalvafen.taptube

import android.view.View
import com.jalvafen.taptube.ui.base.BaseFragment
import com.jalvafen.taptube.utils.NoPaddingMenuItem
import com.jalvafen.taptube.utils.SharePref
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The drawer, the toolbar menu and logout. */
@RunWith(RobolectricTestRunner::class)
class DrawerTest : AppTest() {
    private val phone = "959956789012"

    private fun MainActivity.tap(id: Int) {
        findViewById<View>(R.id.nav_view).findViewById<View>(id).performClick()
        idle()
    }

    @Test
    fun drawerEntriesOpenTheirScreens() {
        server.markPaying(phone)
        val activity = launch(phone)
        // The four info entries share the web view destination and differ only in the type
        // argument: rule 1, FAQ 2, about 3, help 4.
        listOf(R.id.lbRule to 1, R.id.lbFaq to 2, R.id.lbAbout to 3, R.id.lbHelp to 4).forEach { (entry, type) ->
            activity.tap(entry)
            assertEquals(R.id.nav_webview, activity.destination())
            assertEquals(type, activity.screen<BaseFragment>().requireArguments().getInt("type"))
        }
        listOf(R.id.lbAccount to R.id.nav_user, R.id.lbFavorite to R.id.nav_favorite,
            R.id.lbDownload to R.id.nav_download, R.id.lbMain to R.id.nav_home).forEach { (entry, destination) ->
            activity.tap(entry)
            assertEquals(destination, activity.destination())
        }
        // The movie category entries share the folder destination, and each passes its own
        // folderId, for example popular 4 and action 1.
        listOf(R.id.lbPopular to 4, R.id.lbNewMovie to 2, R.id.lbActionMovie to 1, R.id.lbKidMovie to 3).forEach { (entry, folder) ->
            activity.tap(entry)
            assertEquals(R.id.nav_folder_by_movie, activity.destination())
            assertEquals(folder, activity.screen<BaseFragment>().requireArguments().getInt("folderId"))
        }
    }

    @Test
    fun categoryPanelExpandsAndCollapses() {
        val activity = launch()
        val panel = activity.findViewById<View>(R.id.lyCategory)
        assertEquals(View.GONE, panel.visibility)
        // The first tap shows the panel and the second hides it again.
        activity.tap(R.id.lbAllMovie)
        assertEquals(View.VISIBLE, panel.visibility)
        activity.tap(R.id.lbAllMovie)
        assertEquals(View.GONE, panel.visibility)
    }

    @Test
    fun menuOpensAccountAndSearchAndLogsOut() {
        server.markPaying(phone)
        val activity = launch(phone)
        activity.findViewById<NoPaddingMenuItem>(R.id.action_account).performClick()
        idle()
        assertEquals(R.id.nav_user, activity.destination())
        activity.findViewById<NoPaddingMenuItem>(R.id.action_search).performClick()
        idle()
        assertEquals(R.id.nav_search, activity.destination())
        activity.findViewById<NoPaddingMenuItem>(R.id.action_logout).performClick()
        idle()
        // Logout opens phone entry and sets the stored number to "-", which these tests treat as
        // signed out.
        assertEquals(R.id.nav_macg, activity.destination())
        assertEquals("-", SharePref(app).phoneNumber)

        // The number is stored again so that the drawer's logout entry is checked apart from the
        // menu item.
        SharePref(app).phoneNumber = phone
        activity.tap(R.id.lbLogout)
        assertEquals("-", SharePref(app).phoneNumber)
    }
}
