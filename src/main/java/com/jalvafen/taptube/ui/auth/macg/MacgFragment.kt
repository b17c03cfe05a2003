/*
 * Collects a phone number and starts one of two backend flows, chosen by whether an AuthModel came
 * in the fragment arguments. With a model, confirming opens a terms dialog whose callback pushes a
 * subscribe request; without one, confirming pushes a number-check request. Both view-model
 * streams feed render, which shows loading, shows error dialogs or navigates to the OTP or
 * subscribe destination. The bundle it passes carries the model and the full number, which is the
 * typed digits prefixed with 959.
 */
package com.jalvafen.taptube.ui.auth.macg

import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.UnderlineSpan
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

class MacgFragment : BaseFragment() {


    private var isWifiOrOtherUser : Boolean? = null
    private lateinit var rootView: View
    /**
     * Set from the arguments in onCreateView. When it is non-null, confirming takes the subscribe
     * path and the back button stays visible.
     */
    private var authModel: AuthModel? = null

    /**
     * Resolved on first access, which happens in initObserver during onCreateView.
     */
    private val authViewModel by lazy { getViewModel<AuthViewModel>() }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val layoutView = inflater.inflate(R.layout.fragment_macg, container, false)

        baseActivity.toggleToolbar(true)

        // Takes layoutView as a parameter because rootView is not assigned until after this call.
        initComponent(layoutView)
        initObserver()

        // Must be set before checkDataOrWifiUser, which reads views through rootView.
        rootView = layoutView


        // The safe cast gives null when the argument is missing or has another type, and null
        // selects the number-check flow.
        authModel = arguments?.getSerializable("AuthModel") as? AuthModel
        checkDataOrWifiUser()

        layoutView.findViewById<Label>(R.id.lbRuleAndRegulation).setOnClickListener {
            // Both help links open the same URL and differ only in the page type constant and
            // title passed to loadUrl.
            baseActivity.loadUrl("http://app-help.example/faq",TubeWebView.TERM_AND_CONDITION,getString(R.string.lb_rule),true)
        }

        layoutView.findViewById<Label>(R.id.lbQuestion).setOnClickListener {
            baseActivity.loadUrl("http://app-help.example/faq",TubeWebView.FAQ,getString(R.string.lb_question),true)
        }




        return layoutView
    }


    /**
     * For example, a stored "959912345678" fills the field with "912345678", which the send paths
     * turn back into the full number by prefixing 959.
     */
    private fun checkDataOrWifiUser(){
        val model = authModel
        if (model != null) {
            // the stored number carries a 3-digit prefix that the input field leaves out
            model.phone_number?.let {phone->
                rootView.findViewById<AppCompatEditText>(R.id.edPhoneInput).setText(phone.substring(3))
            }

        } else {
            // The button keeps the click listener set in initComponent; it is only hidden.
            rootView.findViewById<Button>(R.id.btnBack).hide()
        }
    }
    private fun initObserver(){
        // Both streams go through render. LiveData delivers only once this view is started, so
        // rootView is set by then; the observers go with the view.
        authViewModel.msisdnStatus.observe(viewLifecycleOwner, Observer {
            Timber.d("AuthViewState $it")
            render(it)
        })

        authViewModel.subscribeStatus.observe(viewLifecycleOwner, Observer {
            render(it)
        })
    }

    /**
     * Loading shows the progress bar, and each other state hides it and calls
     * toggleInteraction(false), undoing what Loading set.
     */
    private fun render(viewState: AuthViewState) {

        when(viewState){

            is AuthViewState.Loading -> {
                baseActivity.toggleInteraction(true)
                rootView.findViewById<ProgressBar>(R.id.pbLoading).show()

            }

            is AuthViewState.CheckMsidnResponse->{

                //success
                baseActivity.toggleInteraction(false)
                // Navigation is triggered before the progress bar is hidden, so the hide runs on
                // this fragment's view.
                checkUserType(viewState.authModel)
                rootView.findViewById<ProgressBar>(R.id.pbLoading).hide()
                Timber.d("api call suucess ")

            }

            is AuthViewState.CheckMsidnError->{
                rootView.findViewById<ProgressBar>(R.id.pbLoading).hide()
                baseActivity.toggleInteraction(false)

                MaterialDialog(baseActivity).show{
                    title(text= getString(R.string.lb_error_title).fromHtml().toString())
                    message(text = viewState.error.localizedMessage)
                    positiveButton(text= getString(R.string.btn_close).fromHtml())
                    getActionButton(WhichButton.POSITIVE).updateTextColor(Color.WHITE)
                }


            }

            is AuthViewState.SubscribeSuccess ->{


                Timber.d("Subscribe Success go to OTP page ${viewState.subscribeModel}")
                baseActivity.toggleInteraction(false)
                // Reads the field at the moment the result arrives, not the value that was sent,
                // so an edit made during the request would change the passed number.
                val phoneText = rootView.findViewById<AppCompatEditText>(R.id.edPhoneInput).text
                rootView.findViewById<ProgressBar>(R.id.pbLoading).hide()

                var bundle = Bundle()
                // This state follows only a subscribe request, which checkPhoneNumber sends only
                // when authModel is non-null.
                bundle.putSerializable("AuthModel",authModel)
                // Rebuilds the full number the same way the request did, e.g. "912345678" becomes
                // "959912345678".
                bundle.putString("phone","959$phoneText")
                bundle.putSerializable("SubscribeModel",viewState.subscribeModel)
                findNavController().navigate(R.id.nav_otp,bundle)

            }

            is AuthViewState.SubscribeError ->{
                rootView.findViewById<ProgressBar>(R.id.pbLoading).hide()
                baseActivity.toggleInteraction(false)
                Timber.d("Subscribe error ${viewState.error}")
                MaterialDialog(baseActivity).show{
                    title(text= getString(R.string.lb_error_title).fromHtml().toString())
                    message(text = viewState.error.localizedMessage)
                    positiveButton(text= getString(R.string.btn_close).fromHtml())
                    getActionButton(WhichButton.POSITIVE).updateTextColor(Color.WHITE)
                }
            }
        }
    }

    /**
     * Every flag combination navigates. New and unsubscribed goes to subscribe, and subscribed
     * (new or not) goes to OTP. Not new and unsubscribed falls to the last branch, which also goes
     * to subscribe with the same bundle as the first. Only the OTP path omits
     * newUserWithWifiOrOther.
     */
    private fun checkUserType(result: AuthModel) {

        if(result.is_new && !result.is_subscribed){
            //new user
            var bundle = Bundle()
            bundle.putSerializable("AuthModel",result)
            bundle.putString("phone","959${rootView.findViewById<AppCompatEditText>(R.id.edPhoneInput).text}")
            bundle.putBoolean("newUserWithWifiOrOther", true)
            findNavController().navigate(R.id.nav_subscribe,bundle)

        }else  if(result.is_subscribed){

            //subscribed user goes to OTP page
            var bundle = Bundle()
            bundle.putSerializable("AuthModel",result)
            bundle.putString("phone","959${rootView.findViewById<AppCompatEditText>(R.id.edPhoneInput).text}")
            findNavController().navigate(R.id.nav_otp,bundle)
        }else if(!result.is_subscribed){

            //not subscribe go to subscribe page
            var bundle = Bundle()
            bundle.putSerializable("AuthModel",result)
            bundle.putString("phone","959${rootView.findViewById<AppCompatEditText>(R.id.edPhoneInput).text}")
            bundle.putBoolean("newUserWithWifiOrOther", true)
            findNavController().navigate(R.id.nav_subscribe,bundle)
        }


    }

    private fun initComponent(rootView: View) {

        // Back is delegated to the host activity rather than popped from this fragment's nav
        // controller.
        rootView.findViewById<Button>(R.id.btnBack).setOnClickListener {
            baseActivity.onBackPressed()
        }

        rootView.findViewById<Button>(R.id.btnConfirmSubscribe).setOnClickListener {
            checkPhoneNumber()
        }

        val ruleAndRegulation = SpannableStringBuilder().append(getString(R.string.lb_rule_regulation))
        val underline = UnderlineSpan()

        // Marks where the appended text begins, so only that part is underlined. If the rule text
        // is 20 characters and the info text 10, the span covers 20 to 30.
        val start = ruleAndRegulation.length
        ruleAndRegulation.append(getString(R.string.lb_info_more))

        // With INCLUSIVE_EXCLUSIVE, text inserted at the span's start joins the underline, while
        // text added at its end does not.
        ruleAndRegulation.setSpan(underline,start,ruleAndRegulation.length,Spannable.SPAN_INCLUSIVE_EXCLUSIVE )
        rootView.findViewById<Label>(R.id.lbRule).setText(ruleAndRegulation)
    }


    private fun checkPhoneNumber() {

        val text = rootView.findViewById<AppCompatEditText>(R.id.edPhoneInput).text

        // Only null and empty are rejected, so input made only of spaces is still sent.
        if(!text.isNullOrEmpty()){

            authModel?.let {

                Timber.d("Check Phone Number subscribe api ")
                var mtpTermDialog = MptTCDialog()
                // The subscribe request goes out only when the dialog invokes this callback. The
                // template reads the editable text at that time, so it includes any edits made
                // while the dialog was open.
                mtpTermDialog.setCallback{

                    authViewModel.subscribeSubject.onNext(Utils.getBody(JSONObject().put("msisdn","959$text")))
                }
                mtpTermDialog.show(childFragmentManager,"MTPTerm")

            }?: run {
                Timber.d("Check Phone Number check msisdn api")
                // The answer comes back through msisdnStatus and is handled in render, where
                // CheckMsidnResponse leads to checkUserType.
                authViewModel.checkMsisdnSubject.onNext(Utils.getBody(JSONObject().put("msisdn","959$text")))
            }


        }else {
            // With an empty field, only this dialog is shown and no request is pushed to either
            // subject.
            MaterialDialog(baseActivity).show{
                title(text= getString(R.string.lb_error_title).fromHtml().toString())
                message(text =  getString(R.string.lb_error_empty_phone).fromHtml().toString() )
                positiveButton(text= getString(R.string.btn_close).fromHtml().toString())
                getActionButton(WhichButton.POSITIVE).updateTextColor(Color.WHITE)
            }

        }


    }
}
