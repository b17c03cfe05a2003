/*
 * Exercises the daily-plan subscribe screen, the OTP screen for new and already subscribed users,
 * the gateway error messages in AuthViewModel, and stopping the subscription.
 * subscribeAcceptingTerms opens subscribe with a typed number and the new-user flag, presses the
 * plan button and accepts the terms dialog; several tests begin this way. OTPs and transaction ids
 * are read back from the server through otpFor and latestTransId, so only the wrong code 0000 is
 * written out. markPaying is called before each step that expects an active subscriber.
 */
package com.jalvafen.taptube

import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.jalvafen.data.model.auth.AuthModel
import com.jalvafen.data.model.auth.SubscribeModel
import com.jalvafen.taptube.ui.auth.AuthViewModel
import com.jalvafen.taptube.ui.auth.AuthViewState
import com.jalvafen.taptube.ui.auth.landing.SubscribeFragment
import com.jalvafen.taptube.ui.base.BaseFragment
import com.jalvafen.taptube.ui.dialog.MptTCDialog
import com.jalvafen.taptube.utils.SharePref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.viewmodel.ext.android.getViewModel
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** The daily plan, both OTP flows and stopping the subscription. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionTest : AppTest() {
    private val phone = "959923456789"

    private fun BaseFragment.click(id: Int) = requireView().findViewById<View>(id).performClick()

    private fun BaseFragment.type(text: String) =
        requireView().findViewById<AppCompatEditText>(R.id.edPhoneInput).setText(text)

    /** The subscribe screen for a typed number: the plan's button, then the terms accepted. */
    private fun MainActivity.subscribeAcceptingTerms() {
        // With newUserWithWifiOrOther true, the plan button shows the terms dialog first. With the
        // phone alone it subscribes at once, as the next test shows.
        navController.navigate(R.id.nav_subscribe, bundleOf("phone" to phone, "newUserWithWifiOrOther" to true))
        idle()
        val subscribe = screen<SubscribeFragment>()
        subscribe.click(R.id.btnGetDailySubscribePlan)
        idle()
        (subscribe.childFragmentManager.findFragmentByTag("MptTermDialog") as MptTCDialog)
            .requireView().findViewById<View>(R.id.btnAccept).performClick()
    }

    @Test
    fun subscribeAcceptsTermsAndOpensOtp() {
        val activity = launch()
        activity.subscribeAcceptingTerms()
        waitFor("otp") { activity.destination() == R.id.nav_otp }
        val model = activity.screen<BaseFragment>().requireArguments().getSerializable("SubscribeModel") as SubscribeModel
        assertEquals(true, server.otpFor(model.transId!!) != null)
    }

    @Test
    fun subscribeWithPhoneAloneSubscribesAtOnce() {
        val activity = launch()
        activity.navController.navigate(R.id.nav_subscribe, bundleOf("phone" to phone))
        idle()
        activity.screen<SubscribeFragment>().click(R.id.btnGetDailySubscribePlan)
        waitFor("otp") { activity.destination() == R.id.nav_otp }
    }

    @Test
    fun subscribeWithoutPhoneAsksForItAndErrorShowsDialog() {
        val activity = launch()
        val authModel = AuthModel(true, "subscribe", false, true, phone)
        // Without a phone argument, the plan button sends the user to phone entry and passes the
        // same AuthModel on.
        activity.navController.navigate(R.id.nav_subscribe, bundleOf("AuthModel" to authModel, "isNewUser" to true))
        idle()
        activity.screen<SubscribeFragment>().click(R.id.btnGetDailySubscribePlan)
        idle()
        assertEquals(R.id.nav_macg, activity.destination())
        assertEquals(authModel, activity.screen<BaseFragment>().requireArguments().getSerializable("AuthModel"))

        // With the server stopped, accepting the terms now ends in the retry-error dialog.
        server.stop()
        activity.subscribeAcceptingTerms()
        assertEquals(app.getString(R.string.lb_error_again_retry), dialogMessage())
    }

    @Test
    fun newUserOtpRejectsWrongCodeResendsAndSignsIn() {
        val activity = launch()
        activity.subscribeAcceptingTerms()
        waitFor("otp") { activity.destination() == R.id.nav_otp }
        val otp = activity.screen<BaseFragment>()
        val transId = (otp.requireArguments().getSerializable("SubscribeModel") as SubscribeModel).transId!!

        // Sending with an empty field shows the local error.
        otp.click(R.id.btnSendOtp)
        assertEquals(app.getString(R.string.lb_error_otp_code), dialogMessage())

        otp.type("0000")
        otp.click(R.id.btnSendOtp)
        // For a wrong code, the server's own text is shown, and the check waits until that dialog
        // is showing.
        waitFor("the server's message") { latestDialog().isShowing && dialogMessage() == "The OTP code is not correct." }

        // Resend must issue a new code for the same transId, so the stored code has to change.
        val first = server.otpFor(transId)
        otp.click(R.id.btnResend)
        waitFor("resent") { latestDialog().isShowing && dialogMessage() == app.getString(R.string.lb_success_resent_otp_code) }
        assertEquals(false, first == server.otpFor(transId))
        assertTrue(ViewModelProvider(otp).get(AuthViewModel::class.java).otpResentForNewUserStatus.value is AuthViewState.OtpResentForNewUserSuccess)

        server.markPaying(phone)  // the carrier's billing, which the stand-in leaves to the test
        otp.type(server.otpFor(transId)!!)
        otp.click(R.id.btnSendOtp)
        waitFor("home") { activity.destination() == R.id.nav_home }
        assertEquals(phone, SharePref(app).phoneNumber)
        assertEquals(app.getString(R.string.welcome_message), dialogMessage())
    }

    @Test
    fun subscribedUserGetsOtpFromGatewayAndSignsIn() {
        server.markPaying(phone)
        val activity = launch()
        // With the otp AuthModel, the screen asks the gateway for an OTP right away, and a success
        // dialog confirms it.
        activity.navController.navigate(R.id.nav_otp, bundleOf("phone" to phone, "AuthModel" to AuthModel(true, "otp", true, false, phone)))
        assertEquals(app.getString(R.string.lb_success_otp_code), dialogMessage())
        val otp = activity.screen<BaseFragment>()

        otp.type("0000")
        otp.click(R.id.btnSendOtp)
        waitFor("wrong code") { dialogMessage() == app.getString(R.string.wrong_otp_code) }

        otp.click(R.id.btnResend)
        waitFor("resent") { dialogMessage() == app.getString(R.string.lb_success_resent_otp_code) }

        // This flow carries no transId in its arguments, so the test uses the latest one the
        // server issued for the phone.
        val transId = server.latestTransId(phone)!!
        otp.type(server.otpFor(transId)!!)
        otp.click(R.id.btnSendOtp)
        waitFor("home") { activity.destination() == R.id.nav_home }
        assertEquals(phone, SharePref(app).phoneNumber)
    }

    @Test
    fun resendWithoutAnOtpRequestSendsNothing() {
        val activity = launch()
        // With only the phone as argument, resend has nothing to repeat, so the server must hold
        // no transaction for the phone.
        activity.navController.navigate(R.id.nav_otp, bundleOf("phone" to phone))
        idle()
        activity.screen<BaseFragment>().click(R.id.btnResend)
        idle()
        assertEquals(null, server.latestTransId(phone))
    }

    /** The gateway's codes as the app words them. */
    @Test
    fun gatewayErrorCodesMapToTheirMessages() {
        server.markPaying(phone)
        launch()
        // The view model is built from Koin's instances, so its LiveData can be observed without a
        // screen.
        val viewModel = AuthViewModel(GlobalContext.get().koin.get(), GlobalContext.get().koin.get(), app, SharePref(app))
        val seen = mutableListOf<AuthViewState>()
        val observer = Observer<AuthViewState> { seen += it }
        // A single observer is attached to all three old-user LiveData, and seen records every
        // state in order.
        listOf(viewModel.getOtpForOldUserStatus, viewModel.otpResentForOldUserStatus, viewModel.otpVerifyForOldUserStatus)
            .forEach { it.observeForever(observer) }
        fun message(call: () -> Unit): String? {
            seen.clear()
            call()
            // States of type getOtpForOldUser and otpVerifyForOldUser do not count as an answer.
            // The last state seen is turned into its error message or into ok.
            waitFor("an answer") { seen.any { it !is AuthViewState.getOtpForOldUser && it !is AuthViewState.otpVerifyForOldUser } }
            return when (val state = seen.last()) {
                is AuthViewState.getOtpForOldUserError -> state.throwable.message
                is AuthViewState.otpResentedForOldUserError -> state.throwable.message
                is AuthViewState.otpVerifyForOldUserErrror -> state.throwable.message
                else -> "ok"
            }
        }
        val already = app.getString(R.string.lb_already_send_otpError)
        val wrong = app.getString(R.string.wrong_otp_code)
        // These calls all share t1 and depend on their order: the first request passes and a
        // repeat fails; two resends pass and the third fails; three wrong codes give the same
        // message; the right code passes, after which a resend reports already activated.
        assertEquals("ok", message { viewModel.getOtpForOldUser("t1", phone) })
        assertEquals(already, message { viewModel.getOtpForOldUser("t1", phone) })  // 506
        assertEquals("ok", message { viewModel.otpResentForOldUser("t1", phone) })
        assertEquals("ok", message { viewModel.otpResentForOldUser("t1", phone) })
        assertEquals(already, message { viewModel.otpResentForOldUser("t1", phone) })  // 536
        assertEquals(wrong, message { viewModel.verifyOtpForOldUser("t1", phone, "0000") })  // 609
        assertEquals(wrong, message { viewModel.verifyOtpForOldUser("t1", phone, "0000") })
        assertEquals(wrong, message { viewModel.verifyOtpForOldUser("t1", phone, "0000") })  // 504
        assertEquals("ok", message { viewModel.verifyOtpForOldUser("t1", phone, server.otpFor("t1")!!) })
        assertEquals(app.getString(R.string.lb_code_is_already_activated), message { viewModel.otpResentForOldUser("t1", phone) })  // 606
        // Nothing was requested for t2, so verifying it gives the timeout message. A number with
        // no subscription gets the server's own text.
        assertEquals(app.getString(R.string.lb_timeout_otp_validation), message { viewModel.verifyOtpForOldUser("t2", phone, "1234") })  // 503
        assertEquals("The number has no subscription.", message { viewModel.getOtpForOldUser("t3", "959000000000") })
    }

    @Test
    fun stopSubscriptionUnsubscribesAndSignsOut() {
        server.markPaying(phone)
        val activity = launch(phone)
        activity.findViewById<View>(R.id.lbStopSubscribe).performClick()
        idle()
        assertEquals(R.id.nav_stop_service, activity.destination())
        // The stop screen shows the stored phone.
        assertEquals(phone, activity.screen<BaseFragment>().requireView().findViewById<android.widget.TextView>(R.id.lbPhone).text.toString())
        activity.screen<BaseFragment>().click(R.id.btnStopService)
        assertEquals(app.getString(R.string.lb_stop_message), dialogMessage())
        latestMaterialDialog().getActionButton(WhichButton.POSITIVE).performClick()
        // Confirming makes the server drop the subscription and sets the stored number to "-".
        // Confirming the success dialog then opens splash.
        waitFor("unsubscribed") { dialogMessage() == app.getString(R.string.lb_success_unsubscribe_message) }
        assertEquals(false, server.isPaying(phone))
        assertEquals("-", SharePref(app).phoneNumber)
        latestMaterialDialog().getActionButton(WhichButton.POSITIVE).performClick()
        idle()
        assertEquals(R.id.nav_splash, activity.destination())
    }

    @Test
    fun stopSubscriptionErrorShowsDialog() {
        server.markPaying(phone)
        val activity = launch(phone)
        activity.navController.navigate(R.id.nav_stop_service)
        idle()
        server.stop()
        // The stop is started on the activity itself, and its confirm dialog is then accepted.
        activity.stopServivce()
        latestMaterialDialog().getActionButton(WhichButton.POSITIVE).performClick()
        waitFor("error") { latestDialog().isShowing && dialogMessage() != app.getString(R.string.lb_stop_message) }
        // The phone stays stored when unsubscribing fails.
        assertEquals(phone, SharePref(app).phoneNumber)

        // An error state whose Throwable has no message shows the unknown-error text.
        activity.getViewModel<AuthViewModel>().unSubscribeStatus.value = AuthViewState.unSubscribedError(Throwable())
        assertEquals(app.getString(R.string.lb_unknown_error), dialogMessage())
    }
}
