/*
 * Collects a one-time code and verifies it through AuthViewModel in one of two flows. A non-null
 * subscribeModel means the new-subscriber flow, which uses the server's transId. Otherwise the
 * code takes the flow for an already-subscribed user, which onCreateView starts by requesting a
 * code. onCreateView reads the arguments, wires the buttons and the LiveData observers, and then
 * calls checkUserType. The send and resend buttons both branch on subscribeModel, and
 * tempOldUserForTransId links the old-user request, verify and resend calls. Each state renderer
 * toggles the pbLoading spinner and shows a MaterialDialog; a successful verification in either
 * flow ends in goHome.
 */
package com.jalvafen.taptube.ui.auth.otp

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.jalvafen.data.model.auth.AuthModel
import com.jalvafen.data.model.auth.SubscribeModel
import com.jalvafen.taptube.R
import com.jalvafen.taptube.ui.auth.AuthViewModel
import com.jalvafen.taptube.ui.auth.AuthViewState
import com.jalvafen.taptube.ui.base.BaseFragment
import com.jalvafen.taptube.ui.base.Button
import com.jalvafen.taptube.utils.SharePref
import com.jalvafen.taptube.utils.Utils
import com.jalvafen.taptube.utils.fromHtml
import com.jalvafen.taptube.utils.hide
import com.jalvafen.taptube.utils.show
import com.jalvafen.taptube.utils.toConverted
import org.json.JSONObject
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.viewModel
import timber.log.Timber

class OtpFragment : BaseFragment() {
    private lateinit var rootView: View
    private val sharePref: SharePref by inject()
    /**
     * Read from the "AuthModel" argument; only its is_subscribed flag is used, in checkUserType.
     */
    private var authModel: AuthModel? = null
    /**
     * Non-null selects the new-user flow for both send and resend, and its transId goes into their
     * request bodies.
     */
    private var subscribeModel: SubscribeModel? = null
    /**
     * The current epoch milliseconds as decimal text, set only in checkUserType; while it stays
     * null, old-user verify and resend calls send nothing.
     */
    private var tempOldUserForTransId: String? = null
    /**
     * Taken from the "phone" argument; it is sent as msisdn and saved by goHome.
     */
    private var userPhone: String? = null
    private val authViewModel: AuthViewModel by viewModel()
    private val TAG = "OtpFragment"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_otp, container, false)
        baseActivity.toggleToolbar(true)
        initComponents(view)
        // rootView is assigned before initObserver and checkUserType because every renderer and
        // the send button look up the spinner and input through it.
        rootView = view
        // The safe cast yields null when the argument is absent or of another type, and a null
        // authModel means no old-user code request is made.
        authModel = arguments?.getSerializable("AuthModel") as? AuthModel
        subscribeModel = arguments?.getSerializable("SubscribeModel") as? SubscribeModel
        Timber.d("AuthModel ${authModel} Subscribe Model $subscribeModel ")
        userPhone = arguments?.getString("phone")

        // Observers are registered before checkUserType, so the spinner and dialogs for the
        // old-user code request have listeners.
        initObserver()
        checkUserType()
        return view
    }

    private fun checkUserType() {
        authModel?.let {
            // Already subscribed users get their OTP under a locally generated transaction id
            if(it.is_subscribed){
                // The id is assigned before userPhone is checked, so it exists for a subscribed
                // user even when no request went out, and later verify or resend calls still use
                // it.
                tempOldUserForTransId=System.currentTimeMillis().toString()
                tempOldUserForTransId?.let {transID->
                    userPhone?.let {
                        authViewModel.getOtpForOldUser(transID,it)
                    }
                }
            }
        }
    }

    /**
     * Both new-user streams feed render, while each of the three old-user streams has its own
     * renderer. The fragment itself, not its view, is the lifecycle owner.
     */
    private fun initObserver() {
        authViewModel.otpValidationForNewUserStatus.observe(this, Observer {
            render(it)
        })
        authViewModel.otpResentForNewUserStatus.observe(this, Observer {
            render(it)
        })
        authViewModel.getOtpForOldUserStatus.observe(this, Observer {
            renderGetOtpForOldUser(it)

        })
        authViewModel.otpVerifyForOldUserStatus.observe(this, Observer {
            renderVerifyOtpForOldUser(it)
        })
        authViewModel.otpResentForOldUserStatus.observe(this, Observer {
            renderOtpResentForOldUser(it)
        })
    }

    /**
     * Shows the spinner for the in-progress state, the throwable's localized message on error, and
     * calls goHome on success; any other state falls through the when unhandled.
     */
    private fun renderVerifyOtpForOldUser(viewState : AuthViewState){
        when (viewState) {
            is AuthViewState.otpVerifyForOldUserErrror -> {
                rootView.findViewById<ProgressBar>(R.id.pbLoading).hide()
                MaterialDialog(baseActivity).show {
                    title(text = getString(R.string.lb_error_title).fromHtml().toString())
                    message(text = viewState.throwable.localizedMessage)
                    positiveButton(text = getString(R.string.btn_close).fromHtml())
                    getActionButton(WhichButton.POSITIVE).updateTextColor(Color.WHITE)
                }
            }
            is AuthViewState.otpVerifyForOldUser -> {
                rootView.findViewById<ProgressBar>(R.id.pbLoading).show()
            }
            is  AuthViewState.otpVerifyForOldUserSuccess->{
                rootView.findViewById<ProgressBar>(R.id.pbLoading).hide()
                goHome()
            }
        }
    }

    /**
     * The in-progress branch matches AuthViewState.getOtpForOldUser, the same state type for which
     * renderGetOtpForOldUser shows the spinner. Success shows the resent-code message.
     */
    private fun renderOtpResentForOldUser(viewState: AuthViewState) {
        when (viewState) {
            is AuthViewState.otpResentedForOldUserError -> {
                rootView.findViewById<ProgressBar>(R.id.pbLoading).hide()
                MaterialDialog(baseActivity).show {
                    title(text = getString(R.string.lb_error_title).fromHtml().toString())
                    message(text = viewState.throwable.localizedMessage)
                    positiveButton(text = getString(R.string.btn_close).fromHtml())
                    getActionButton(WhichButton.POSITIVE).updateTextColor(Color.WHITE)
                }
            }
            is AuthViewState.getOtpForOldUser -> {
                rootView.findViewById<ProgressBar>(R.id.pbLoading).show()
            }

            is AuthViewState.otpResentedForOldUser -> {
                rootView.findViewById<ProgressBar>(R.id.pbLoading).hide()
                MaterialDialog(baseActivity).show {
                    title(text =  getString(R.string.lb_success_title).fromHtml().toString())
                    message(text = getString(R.string.lb_success_resent_otp_code).fromHtml().toString())
                    positiveButton(text = getString(R.string.btn_close).fromHtml().toString())
                  getActionButton(WhichButton.POSITIVE).updateTextColor(Color.WHITE)
                }
            }
        }
    }

    /**
     * Handles the getOtpForOldUser states raised by the request from checkUserType. Any other
     * state is ignored.
     */
    private fun renderGetOtpForOldUser(viewState: AuthViewState) {
        when (viewState) {
            is AuthViewState.getOtpForOldUserError -> {
                rootView.findViewById<ProgressBar>(R.id.pbLoading).hide()
                MaterialDialog(baseActivity).show {
                    title(text = getString(R.string.lb_error_title).fromHtml().toString())
                    message(text = viewState.throwable.localizedMessage)
                    positiveButton(text = getString(R.string.btn_close).fromHtml())
                    getActionButton(WhichButton.POSITIVE).updateTextColor(Color.WHITE)
                }
            }
            is AuthViewState.getOtpForOldUser -> {
                rootView.findViewById<ProgressBar>(R.id.pbLoading).show()

            }
            is AuthViewState.getOtpForOldUserSuccess -> {
                rootView.findViewById<ProgressBar>(R.id.pbLoading).hide()
                MaterialDialog(baseActivity).show {
                    title(text =  getString(R.string.lb_success_title).fromHtml().toString())
                    message (text = getString(R.string.lb_success_otp_code).fromHtml())
                    positiveButton(text = getString(R.string.btn_close).fromHtml().toString())
                    getActionButton(WhichButton.POSITIVE).updateTextColor(Color.WHITE)
                }
            }
        }
    }

    /**
     * Handles both new-user streams. Unlike the old-user renderers, it also calls
     * toggleInteraction, passing true while loading and false on every outcome.
     * OtpValidationSuccess reaches goHome through check.
     */
    private fun render(viewState: AuthViewState) {
        when (viewState) {
            is AuthViewState.Loading -> {
                rootView.findViewById<ProgressBar>(R.id.pbLoading).show()
                baseActivity.toggleInteraction(true)
            }
            is AuthViewState.OtpValidationSuccess -> {
                rootView.findViewById<ProgressBar>(R.id.pbLoading).hide()
                baseActivity.toggleInteraction(false)
                check()
            }
            is AuthViewState.OtpValidationError -> {
                rootView.findViewById<ProgressBar>(R.id.pbLoading).hide()
                baseActivity.toggleInteraction(false)
                MaterialDialog(baseActivity).show {
                    title(text = getString(R.string.lb_error_title).fromHtml().toString())
                    message(text = viewState.error.localizedMessage)
                    positiveButton(text = getString(R.string.btn_close).fromHtml().toString())
                    getActionButton(WhichButton.POSITIVE).updateTextColor(Color.WHITE)
                }
            }
            is AuthViewState.OtpResentForNewUserError -> {
                rootView.findViewById<ProgressBar>(R.id.pbLoading).hide()
                baseActivity.toggleInteraction(false)
                MaterialDialog(baseActivity).show {
                    title(text = getString(R.string.lb_error_title).fromHtml().toString())
                    message(text = viewState.it.localizedMessage)
                    positiveButton(text = getString(R.string.btn_close).fromHtml())
                    getActionButton(WhichButton.POSITIVE).updateTextColor(Color.WHITE)
                }
            }
            is AuthViewState.OtpResentForNewUserSuccess -> {
                baseActivity.toggleInteraction(false)
                rootView.findViewById<ProgressBar>(R.id.pbLoading).hide()
                // A resend response without a transId is shown as the "code already activated"
                // error rather than as a success.
                if (viewState.it.transId != null) {
                    showOtpResentSuccessMessage()
                } else {
                    MaterialDialog(baseActivity).show {
                        title(text =  getString(R.string.lb_error_title).fromHtml().toString())
                        message(text = getString(R.string.lb_code_is_already_activated).fromHtml().toString())
                        positiveButton(text = getString(R.string.btn_close).fromHtml())
                        getActionButton(WhichButton.POSITIVE).updateTextColor(Color.WHITE)
                    }
                }
            }
        }
    }

    /**
     * Formats its texts with toConverted, whereas the other dialogs here use fromHtml.
     */
    private fun showOtpResentSuccessMessage() {
        MaterialDialog(baseActivity).show {
            title(text =  getString(R.string.lb_success_title).toConverted())
            message(text = getString(R.string.lb_success_resent_otp_code).toConverted())
            positiveButton(text = getString(R.string.btn_close).toConverted())
              getActionButton(WhichButton.POSITIVE).updateTextColor(Color.WHITE)
        }
    }

    /**
     * Only forwards to goHome, so validation success in the new flow and verify success in the old
     * flow navigate the same way.
     */
    private fun check() {
        goHome()
    }

    private fun goHome() {
        // Because userPhone is nullable, toString turns a missing phone into the text "null"
        // before storing it.
        sharePref.phoneNumber = userPhone.toString()

        // Each pop removes the named destination inclusively, clearing the otp, subscribe and macg
        // screens before home is opened. A pop whose destination is not on the back stack leaves
        // the stack unchanged.
        findNavController().popBackStack(R.id.nav_otp, true)
        findNavController().popBackStack(R.id.nav_subscribe, true)
        findNavController().popBackStack(R.id.nav_macg, true)

        val bundle = Bundle()
        // isNew is set to true in both flows.
        bundle.putBoolean("isNew", true)
        findNavController().navigate(R.id.nav_home, bundle)
    }

    /**
     * The edPhoneInput field holds the typed code, and empty text shows the code error dialog. In
     * the new flow, a JSON body of msisdn, transId and otp is pushed into
     * otpValidationForNewUserSubject, and the answer returns through otpValidationForNewUserStatus
     * to render. In the old flow, verifyOtpForOldUser sends the stored transaction id, the phone
     * and the code.
     */
    private fun checkOldOrNewUser() {
        if (rootView.findViewById<AppCompatEditText>(R.id.edPhoneInput).text.toString()
                .isNotEmpty()
        ) {
            if (subscribeModel != null) {
                // The let block ends with onNext, which returns Unit, so the elvis dialog appears
                // only when subscribeModel has no transId.
                subscribeModel?.transId?.let {
                    authViewModel.otpValidationForNewUserSubject.onNext(
                        Utils.getBody(
                            JSONObject()
                                .put("msisdn", userPhone)
                                .put(
                                    "transId",
                                    subscribeModel?.transId
                                )
                                .put(
                                    "otp",
                                    rootView.findViewById<AppCompatEditText>(R.id.edPhoneInput).text.toString()
                                )
                        )
                    )
                } ?: MaterialDialog(baseActivity).show {
                    title(text = getString(R.string.lb_error_title).fromHtml().toString())
                    message(text = getString(R.string.lb_error_again_retry).fromHtml().toString())
                    positiveButton(text = getString(R.string.btn_close).fromHtml().toString())
                   getActionButton(WhichButton.POSITIVE).updateTextColor(Color.WHITE)
                }
            } else {
                // When authModel was missing or not subscribed, this id is null and the click does
                // nothing, with no dialog.
                tempOldUserForTransId?.let {
                    authViewModel.verifyOtpForOldUser(
                        it,
                        userPhone.toString(),
                        rootView.findViewById<AppCompatEditText>(R.id.edPhoneInput).text.toString()
                    )
                }
            }
        } else {
            MaterialDialog(baseActivity).show {
                title(text = getString(R.string.lb_error_title).fromHtml().toString())
                message  (text = getString(R.string.lb_error_otp_code).fromHtml())
                positiveButton(text = getString(R.string.btn_close).fromHtml())
                getActionButton(WhichButton.POSITIVE).updateTextColor(Color.WHITE)
            }
        }
    }

    /**
     * Sets the HTML-formatted button labels and the click handlers; it works on the passed view
     * because rootView is not yet assigned when onCreateView calls it.
     */
    private fun initComponents(view: View) {
        view.findViewById<Button>(R.id.btnBack).text =
            getString(R.string.lb_back).fromHtml().toString()
        view.findViewById<Button>(R.id.btnResend).text =
            getString(R.string.lb_resend).fromHtml().toString()


        view.findViewById<Button>(R.id.btnBack).setOnClickListener {
            // Pops only the top back-stack entry, unlike goHome, which clears several auth
            // destinations.
            findNavController().popBackStack()
        }
        view.findViewById<Button>(R.id.btnResend).setOnClickListener {
            // Picks the flow by subscribeModel, as checkOldOrNewUser does. A new-user resend sends
            // only msisdn and transId, and its result arrives through otpResentForNewUserStatus.
            if (subscribeModel != null) {
                authViewModel.otpResentForNewUser.onNext(
                    Utils.getBody(
                        JSONObject()
                            .put("msisdn", userPhone)
                            .put("transId", subscribeModel?.transId)
                    )
                )
            } else {
                // Reuses the id generated in checkUserType; nothing is sent when none was.
                tempOldUserForTransId?.let { transId -> userPhone?.let { phone -> authViewModel.otpResentForOldUser(transId, phone) } }
            }
        }
        // Validation of the input and the choice of flow both happen in checkOldOrNewUser.
        view.findViewById<Button>(R.id.btnSendOtp).setOnClickListener {
            checkOldOrNewUser()
        }
    }

}
