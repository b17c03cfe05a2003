/*
 * Shows the subscribe screen, starts a plan subscription for the phone number passed in the
 * arguments and routes the user by the outcome. onCreateView wires the click handlers and the
 * observer before reading the arguments, which works because the handlers read the fields only
 * when clicked. The button calls subscribePlan at once, calls it after a terms dialog, or skips
 * subscribing and navigates on with the AuthModel, depending on userPhone and
 * newUserWithWifiOrOther. The view model's subscribeStatus then drives the spinner, the
 * interaction toggle, and either navigation to the OTP screen or an error dialog.
 */
package com.jalvafen.taptube.ui.auth.landing

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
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
import com.jalvafen.taptube.ui.base.Label
import com.jalvafen.taptube.ui.dialog.MptTCDialog
import com.jalvafen.taptube.ui.web.TubeWebView
import com.jalvafen.taptube.utils.Utils
import com.jalvafen.taptube.utils.fromHtml
import com.jalvafen.taptube.utils.hide
import com.jalvafen.taptube.utils.show
import org.json.JSONObject
import org.koin.android.viewmodel.ext.android.getViewModel
import timber.log.Timber

class SubscribeFragment : BaseFragment() {

    /**
     * Phone number from the "phone" argument; it is sent as "msisdn" when subscribing and
     * forwarded to the OTP screen.
     */
    var userPhone: String? = null
    private val authViewModel by lazy { getViewModel<AuthViewModel>() }
    private val TAG = "SubscribeFragment"
    /**
     * Set only by a success event that carries a non-empty transId, just before it is handed to
     * the OTP screen.
     */
    private var subscribeModel: SubscribeModel? = null
    private lateinit var root: View

    var userType: AuthModel? = null

    /**
     * Three states matter here: null means the argument was absent, and the click handler treats
     * null, true and false differently.
     */
    var newUserWithWifiOrOther: Boolean? = null

    private var isNewUserWithData: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        root = inflater.inflate(R.layout.fragment_subscribe, container, false)
        baseActivity.toggleToolbar(true)

        initComponents(root)
        initObserver()

        userPhone = arguments?.getString("phone")
        userType =
            arguments?.getSerializable("AuthModel") as? AuthModel
        // null when the key is missing, where Bundle.getBoolean would give false
        newUserWithWifiOrOther = arguments?.get("newUserWithWifiOrOther") as? Boolean

        // getBoolean yields false for a missing key, so the ?.let only guards against a null
        // arguments bundle.
        arguments?.getBoolean("isNewUser")?.let { isNewUserWithData = it }

        return root
    }

    private fun initObserver() {
        // Observed with viewLifecycleOwner, so events stop arriving once the view is destroyed and
        // root is not touched afterwards.
        authViewModel.subscribeStatus.observe(viewLifecycleOwner, Observer { event ->
            Timber.d("$TAG subscribe status $event")
            when (event) {

                is AuthViewState.Loading -> {
                    // Loading calls toggleInteraction(true), and both end states call
                    // toggleInteraction(false), so every new state must keep that pairing
                    // balanced.
                    baseActivity.toggleInteraction(true)
                    val pbLoading = root.findViewById<ProgressBar>(R.id.pbLoading)
                    pbLoading.show()
                }

                is AuthViewState.SubscribeSuccess -> {
                    val pbLoading = root.findViewById<ProgressBar>(R.id.pbLoading)
                    pbLoading.hide()
                    baseActivity.toggleInteraction(false)

                    val transId = event.subscribeModel.transId
                    // A null or empty transId hides the spinner but neither navigates nor shows a
                    // message, leaving the user on this screen.
                    if (!transId.isNullOrEmpty()) {
                        subscribeModel = event.subscribeModel
                        val bundle = Bundle().apply {
                            putString("phone", userPhone)
                            putSerializable("SubscribeModel", subscribeModel)
                        }
                        findNavController().navigate(R.id.nav_otp, bundle)
                    }
                }

                is AuthViewState.SubscribeError -> {
                    baseActivity.toggleInteraction(false)
                    val pbLoading = root.findViewById<ProgressBar>(R.id.pbLoading)
                    pbLoading.hide()

                    // Every SubscribeError shows the same generic retry dialog; nothing from the
                    // event itself is displayed.
                    MaterialDialog(baseActivity).show {
                        title(text = getString(R.string.lb_error_title).fromHtml().toString())
                        message(text = getString(R.string.lb_error_again_retry).fromHtml().toString())
                        positiveButton(text = getString(R.string.btn_close).fromHtml().toString())
                        getActionButton(WhichButton.POSITIVE).updateTextColor(Color.WHITE)
                    }
                }
            }
        })
    }

    private fun initComponents(view: View) {
        view.findViewById<Button>(R.id.btnGetDailySubscribePlan).setText(
            getString(R.string.lb_get_subscribe_des)
                .fromHtml().toString()
        )

        view.findViewById<Label>(R.id.lbRuleAndRegulation).setOnClickListener {
            baseActivity.loadUrl("http://videoapp.example/faq", TubeWebView.TERM_AND_CONDITION, getString(R.string.lb_rule), true)
        }

        view.findViewById<Label>(R.id.lbQuestion).setOnClickListener {
            baseActivity.loadUrl("http://videoapp.example/faq", TubeWebView.FAQ, getString(R.string.lb_question), true)
        }

        view.findViewById<Button>(R.id.btnGetDailySubscribePlan).setOnClickListener {
            Timber.d("User phone ${userPhone}")
            // Example cases: phone set with the flag absent subscribes at once; phone set with the
            // flag true shows the terms dialog first; phone set with the flag false, or no phone
            // at all, falls to the last branch.
            if (userPhone != null && newUserWithWifiOrOther == null) {
                Timber.d("wifi flow newUser $newUserWithWifiOrOther")
                authViewModel.subscribePlan(Utils.getBody(JSONObject().put("msisdn", userPhone)))
            }  else if (newUserWithWifiOrOther != null && newUserWithWifiOrOther == true && userPhone != null) {
                Timber.d("wifi flow newUser !=null $newUserWithWifiOrOther")

                // Subscribe only after the terms dialog is accepted
                val dialog = MptTCDialog()
                dialog.setCallback {
                    authViewModel.subscribePlan(Utils.getBody(JSONObject().put("msisdn", userPhone)))
                    Timber.d("subscribe plan")
                }

                dialog.show(childFragmentManager, "MptTermDialog")
            } else {
                Timber.d("new user with auth model")
                val bundle = Bundle().apply {
                    // userType is null when the "AuthModel" argument was missing or of another
                    // type, and it is passed on unchanged.
                    putSerializable("AuthModel", userType)
                }
                findNavController().navigate(R.id.nav_macg, bundle)
            }
        }
    }
}
