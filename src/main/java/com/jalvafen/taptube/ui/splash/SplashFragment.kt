/*
 * Decides where a user lands after start-up. onCreateView attaches observers to two auth state
 * streams and then calls heFetch, and render reacts to each state it receives. A successful fetch
 * loads the returned URL in a WebView, and every redirect whose URL contains MSISDN is parsed by
 * getMsisdn. A usable value is pushed to the view model for checking, and the reply goes to home
 * for subscribers, who also get their phone number saved, or to the subscribe screen for everyone
 * else. A missing value, or the literal text null, goes to nav_macg instead, and errors along the
 * way open a closable dialog.
 */
package com.jalvafen.taptube.ui.splash

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.jalvafen.data.model.auth.AuthModel
import com.jalvafen.data.model.auth.HeModel
import com.jalvafen.taptube.R
import com.jalvafen.taptube.ui.auth.AuthViewModel
import com.jalvafen.taptube.ui.auth.AuthViewState
import com.jalvafen.taptube.ui.base.BaseFragment
import com.jalvafen.taptube.utils.SharePref
import com.jalvafen.taptube.utils.Utils
import com.jalvafen.taptube.utils.hide
import com.jalvafen.taptube.utils.show
import com.jalvafen.taptube.utils.toConverted

import java.util.regex.Pattern

import org.json.JSONObject
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.viewModel

import timber.log.Timber

class SplashFragment : BaseFragment(){

    private val sharePref: SharePref by inject()
    private lateinit var rootView: View
    private val authViewModel: AuthViewModel by viewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_splash, container, false)
        baseActivity.toggleToolbar(true)
        // The observers are attached before heFetch starts the request, so the states it produces
        // reach render.
        initObserver()
        authViewModel.heFetch()
        baseActivity.toggleDrawer(true)
        return rootView
    }

    private fun initObserver(){
        Log.d("Iinit Observer",">>>>>>")
        // Both streams feed the same render, with this fragment as the lifecycle owner.
        authViewModel.heStatus.observe(this, Observer {
            this@SplashFragment.render(it)
        })

        authViewModel.msisdnStatus.observe(this, Observer {
            this@SplashFragment.render(it)
        })

    }

    /**
     * Only the Loading branch turns on the progress bar and toggleInteraction(true), and the error
     * and check-response branches reverse both. Any other state falls through to the empty else.
     */
    private fun render(viewState: AuthViewState) = when (viewState) {

        is AuthViewState.Loading -> {
            val pbLoading: ProgressBar = rootView.findViewById(R.id.pbLoading)
            pbLoading.show()
            baseActivity.toggleInteraction(true)
        }

        is AuthViewState.HeEror -> {
            val pbLoading: ProgressBar = rootView.findViewById(R.id.pbLoading)
            pbLoading.hide()
            baseActivity.toggleInteraction(false)
            showErrorMessage(getString(R.string.lb_unknown_error))

        }

        is AuthViewState.HeSuccess -> {
            Timber.d("HE Success Go WebView")
            // The progress bar is not hidden here, so it stays up while the WebView runs and until
            // the MSISDN check answers.
            initWebView(viewState.model)
        }

        is AuthViewState.CheckMsidnResponse -> {
            val pbLoading: ProgressBar = rootView.findViewById(R.id.pbLoading)
            pbLoading.hide()
            baseActivity.toggleInteraction(false)
            Timber.d("Msisdn Check Success ${viewState.authModel}")
            checkUserStatusForDataUser(viewState.authModel)
        }

        is AuthViewState.CheckMsidnError -> {
            val pbLoading: ProgressBar = rootView.findViewById(R.id.pbLoading)
            pbLoading.hide()
            baseActivity.toggleInteraction(false)
            showErrorMessage(viewState.error.localizedMessage)
        }
        else -> {}
    }

    private fun checkUserStatusForDataUser(authModel : AuthModel) {
        // A subscriber's number is saved to SharePref, which is where the stop-service screen
        // reads it.
        if (!authModel.is_subscribed){
            goToLandingPageWithPhone(authModel)
        }else{
            sharePref.phoneNumber=authModel.phone_number.toString()
            // Popping nav_splash inclusively takes the splash screen off the back stack, so Back
            // from the next screen does not return here.
            findNavController().popBackStack(R.id.nav_splash,true)
            findNavController().navigate(R.id.nav_home)
        }
    }

    private fun goToLandingPageWithPhone(authModel: AuthModel) {
        Timber.d("got To Landing oage with phone")
        val bundle = Bundle()
        // AuthModel must be Serializable for putSerializable, and the keys "AuthModel" and
        // "isNewUser" must match what the subscribe screen reads.
        bundle.putSerializable("AuthModel", authModel)
        bundle.putBoolean("isNewUser", true)
        findNavController().popBackStack(R.id.nav_splash,true)
        findNavController().navigate(R.id.nav_subscribe,bundle)
    }

    private fun showErrorMessage(errorMessage: String){
        MaterialDialog(baseActivity).show {
            title(text = getString(R.string.lb_error_title).toConverted())
            message(text = errorMessage)
            positiveButton(text = getString(R.string.btn_close).toConverted())
            getActionButton(WhichButton.POSITIVE).updateTextColor(Color.WHITE)

        }
    }

    private fun initWebView(model: HeModel){
        Timber.d("init WebView")
        rootView.findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        rootView.findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Timber.d("WebView Load Finish $url")
            }

            // This returns super's result, so the WebView still loads every URL itself, and this
            // override only watches the redirects.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                Timber.d("WebView shouldOverrideUrlLoading $url with old android 6.0")
                // A null url turns into the text "null", which has no MSISDN in it, so url!! is
                // only reached when url is not null.
                if (url.toString().contains("MSISDN")){
                    getMsisdn(url!!)
                }
                return super.shouldOverrideUrlLoading(view, url)
            }

        }
        rootView.findViewById<WebView>(R.id.webView).loadUrl(model.url)
    }

    private fun getMsisdn(text: String) {
        // the MSISDN parameter's value in the redirect url, wherever it stands
        val p = Pattern.compile("[?&]MSISDN=([^&]*)")
        // For example "cb?x=1&MSISDN=abc123" gives "abc123". With no MSISDN parameter, there is
        // no match.
        val m = p.matcher(text)
        // With no MSISDN parameter in the URL, find() fails and the user goes to nav_macg.
        if (m.find()){
            val msisdn= m.group(1)
            Timber.d("MSISDN $msisdn")
            // This compares against the literal text "null", so "MSISDN=null" goes to nav_macg,
            // while an empty "MSISDN=" gives "" and is still sent on for checking.
            if (msisdn!="null"){
                // The value is wrapped in a JSON body under "encryptedMsisdn" and handed to the
                // view model through its subject, not by a direct call.
                authViewModel.checkMsisdnSubject.onNext(Utils.getBody(JSONObject().put("encryptedMsisdn",msisdn )))
            }else{
                findNavController().popBackStack(R.id.nav_splash,true)
                val bundle = Bundle()
                bundle.putBoolean("isWifiOrOtherUser", true)
                findNavController().navigate(R.id.nav_macg, bundle)
            }

        }else{
            // A URL that contains MSISDN but has no MSISDN parameter is treated the same as the
            // "null" value.
            findNavController().popBackStack(R.id.nav_splash,true)
            val bundle = Bundle()
            bundle.putBoolean("isWifiOrOtherUser", true)
            findNavController().navigate(R.id.nav_macg, bundle)
        }
    }

}
