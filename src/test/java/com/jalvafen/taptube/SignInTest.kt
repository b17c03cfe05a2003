/*
 * Covers the header-enrichment sign-in that the splash screen starts in its WebView, phone number
 * entry, and the terms dialog shown before subscribing. redirectFromHe requests the URL the splash
 * screen loaded, reads the Location header without following the redirect, and passes that URL to
 * the WebView client as if the page had navigated there. The server's headerNumber decides which
 * number the redirect carries, and markPaying decides whether that number counts as subscribed.
 */
package com.jalvafen.taptube

import android.webkit.WebView
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import com.jalvafen.data.model.auth.AuthModel
import com.jalvafen.taptube.ui.auth.AuthViewModel
import com.jalvafen.taptube.ui.auth.macg.MacgFragment
import com.jalvafen.taptube.ui.base.BaseFragment
import com.jalvafen.taptube.ui.dialog.MptTCDialog
import com.jalvafen.taptube.ui.splash.SplashFragment
import com.jalvafen.taptube.utils.SharePref
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Header-enrichment sign-in, phone entry and the terms dialog. */
@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTest() {
    private val phone = "959912345678"

    /**
     * The WebView's part (the host's): follow the HE url to its redirect and hand that to the screen,
     * with MSISDN moved to the end if asked.
     */
    private fun MainActivity.redirectFromHe(msisdnLast: Boolean = false) {
        val webView = screen<SplashFragment>().requireView().findViewById<WebView>(R.id.webView)
        // The splash screen loads the HE URL asynchronously, so the helper polls until the shadow
        // has recorded it.
        waitFor("the HE url") { shadowOf(webView).lastLoadedUrl != null }
        val connection = URL(shadowOf(webView).lastLoadedUrl).openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header of the first response can be read.
        connection.instanceFollowRedirects = false
        var redirect = connection.getHeaderField("Location")
        // The regex turns MSISDN=A&B into B&MSISDN=A, so the screen is checked with the number at
        // the end of the query.
        if (msisdnLast) redirect = redirect.replace(Regex("MSISDN=([^&]*)&(.*)"), "$2&MSISDN=$1")
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, redirect)
    }

    @Test
    fun headerNumberOfSubscriberSignsInToHome() {
        server.markPaying(phone)
        server.headerNumber = phone
        val activity = launch()
        activity.redirectFromHe(msisdnLast = true)
        waitFor("home") { activity.destination() == R.id.nav_home }
        assertEquals(phone, SharePref(app).phoneNumber)
    }

    @Test
    fun headerNumberRoutesUnsubscribedToSubscribeAndNoneToPhoneEntry() {
        server.headerNumber = phone
        val first = launch()
        first.redirectFromHe()
        waitFor("subscribe") { first.destination() == R.id.nav_subscribe }
        // An unsubscribed header number goes to subscribe without being stored, so the stored
        // value stays "-".
        assertEquals("-", SharePref(app).phoneNumber)

        // The literal string null as the header number routes to phone entry.
        server.headerNumber = "null"
        val second = launch()
        second.redirectFromHe()
        waitFor("phone entry") { second.destination() == R.id.nav_macg }
    }

    @Test
    fun heErrorShowsDialog() {
        // With the server stopped, the HE request fails during launch and the unknown-error dialog
        // shows.
        server.stop()
        launch()
        assertEquals(app.getString(R.string.lb_unknown_error), dialogMessage())
    }

    private fun MainActivity.phoneEntry(authModel: AuthModel? = null): MacgFragment {
        // AuthModel is optional. When one is passed, the phone field is prefilled from it.
        navController.navigate(R.id.nav_macg, bundleOf("AuthModel" to authModel))
        idle()
        return screen()
    }

    private fun BaseFragment.confirm(number: String) {
        requireView().findViewById<AppCompatEditText>(R.id.edPhoneInput).setText(number)
        requireView().findViewById<android.view.View>(R.id.btnConfirmSubscribe).performClick()
    }

    @Test
    fun phoneEntryRoutesNewNumberToSubscribeAndSubscriberToOtp() {
        val activity = launch()
        val entry = activity.phoneEntry()
        // The screen receives nine local digits, and the next screen gets 959 followed by them as
        // its phone argument.
        entry.confirm("912345678")
        waitFor("subscribe") { activity.destination() == R.id.nav_subscribe }
        // the left screen keeps no observer that would pile up when its view comes back
        assertFalse(ViewModelProvider(entry).get(AuthViewModel::class.java).msisdnStatus.hasObservers())
        assertEquals(phone, activity.screen<BaseFragment>().requireArguments().getString("phone"))

        // Once the number is marked paying, the same entry goes to OTP instead.
        server.markPaying(phone)
        activity.phoneEntry().confirm("912345678")
        waitFor("otp") { activity.destination() == R.id.nav_otp }
    }

    @Test
    fun emptyPhoneShowsDialog() {
        launch().phoneEntry().confirm("")
        assertEquals(app.getString(R.string.lb_error_empty_phone), dialogMessage())
    }

    @Test
    fun termsDialogCancelSendsNothingAndAcceptSubscribes() {
        val activity = launch()
        val entry = activity.phoneEntry(AuthModel(true, "subscribe", false, true, phone))
        // The field shows the AuthModel's phone without its leading 959.
        assertEquals("912345678", entry.requireView().findViewById<AppCompatEditText>(R.id.edPhoneInput).text.toString())

        entry.confirm("912345678")
        idle()
        var dialog = entry.childFragmentManager.findFragmentByTag("MTPTerm") as MptTCDialog
        // Cancel closes the dialog. The sleep and idle allow time for any delayed navigation,
        // after which the screen must still be phone entry.
        dialog.requireView().findViewById<android.view.View>(R.id.btnCancel).performClick()
        idle()
        assertFalse(dialog.isAdded)
        Thread.sleep(1500)
        idle()
        assertEquals(R.id.nav_macg, activity.destination())

        entry.confirm("912345678")
        idle()
        dialog = entry.childFragmentManager.findFragmentByTag("MTPTerm") as MptTCDialog
        // Accept leads to OTP, and the server must hold an OTP for the transId in the
        // SubscribeModel argument.
        dialog.requireView().findViewById<android.view.View>(R.id.btnAccept).performClick()
        waitFor("otp") { activity.destination() == R.id.nav_otp }
        assertFalse(dialog.isAdded)
        val args = activity.screen<BaseFragment>().requireArguments()
        assertEquals(phone, args.getString("phone"))
        assertTrue(server.otpFor((args.getSerializable("SubscribeModel") as com.jalvafen.data.model.auth.SubscribeModel).transId!!) != null)
    }
}
