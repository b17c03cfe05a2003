/*
 * Shows one of four information screens (terms, FAQ, about or contact) in a single fragment,
 * picked by the integer "type" argument. onCreateView reads the arguments, inflates the layout for
 * that type, then calls apiCall, which observes the matching WebViewModel LiveData and starts the
 * request or wires up click handlers. Terms and FAQ share one renderer that turns server HTML into
 * styled text. The contact branch validates a five-field form, builds a JSON body and shows a
 * success or error dialog driven by formStatuds.
 */
package com.jalvafen.taptube.ui.web

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.jalvafen.data.model.AboutModel
import com.jalvafen.taptube.MainActivity
import com.jalvafen.taptube.R
import com.jalvafen.taptube.ui.base.BaseFragment
import com.jalvafen.taptube.utils.Utils
import com.jalvafen.taptube.utils.fromHtml
import com.jalvafen.taptube.utils.hide
import com.jalvafen.taptube.utils.show
import com.google.android.material.button.MaterialButton
import org.json.JSONObject
import org.koin.android.viewmodel.ext.android.viewModel
import timber.log.Timber
import kotlin.math.roundToInt

class TubeWebView : BaseFragment() {


    /**
     * Codes passed in the "type" argument; both the layout choice and the branch in apiCall switch
     * on them.
     */
    companion object {

        const val TERM_AND_CONDITION = 0x01;
        const val FAQ = 0x02
        const val ABOUT = 0x03
        const val CONTACT = 0x04

    }


    private val webViewModel: WebViewModel by viewModel()

    private lateinit var rootView: View
    /**
     * Only a default; onCreateView overwrites it from the arguments before apiCall reads it.
     */
    private var type = TERM_AND_CONDITION


    /**
     * The order matters: rootView is lateinit and apiCall reads it, so inflation must come before
     * apiCall.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val activity = activity

        if (activity is MainActivity) {
            activity.toggleToolbar(false)
        }

        initComponent()

        baseActivity.toggleDrawer(true)

        // This throws only when the arguments bundle is null; if the key is missing, getInt
        // returns 0, which matches no code, so the term layout is inflated and apiCall does
        // nothing.
        type = arguments?.getInt("type") ?: throw  NullPointerException()
        val title = arguments?.getString("title")
        // With hide true, mState is set and invalidateOptionsMenu asks the activity to rebuild its
        // menu so it can react to that state.
        val hide = arguments?.getBoolean("hide", false) ?: throw  NullPointerException()
        if (hide) {

            baseActivity.mState = "hide"
            baseActivity.invalidateOptionsMenu()

        }
        // The title view belongs to the activity layout, not to this fragment's view; a null title
        // leaves it blank.
        val lbTitle = baseActivity.findViewById<AppCompatTextView>(R.id.lbTitle)
        lbTitle.text = title



        // TERM_AND_CONDITION and FAQ both fall to fragment_term, because renderTermAndConditoin
        // needs the pbLoading, lbError, lbWeb and ivLogo views that layout provides.
        val layout = when (type) {

            ABOUT -> {
                R.layout.fragment_about
            }
            CONTACT -> {
                R.layout.fragment_help
            }
            else -> {
                R.layout.fragment_term
            }
        }


        rootView = inflater.inflate(layout, container, false)

        apiCall()


        return rootView
    }

    /**
     * In each branch the observer is attached to viewLifecycleOwner before the fetch starts, so
     * the Loading state and the result reach it and it stops when the view is destroyed.
     */
    private fun apiCall() {


        when (type) {

            TERM_AND_CONDITION -> {

                Timber.d("Term Term FAQ")
                webViewModel.termStatus.observe(viewLifecycleOwner, Observer<WebViewState> {
                    renderTermAndConditoin(it)
                })

                rootView.findViewById<AppCompatImageView>(R.id.ivLogo).setImageResource(R.drawable.ic_term)

                webViewModel.getTermAndCondition()


            }
            ABOUT -> {

                // The click listeners capture this local and read it when tapped. Until
                // fetctedAbout arrives, or after an error, it stays null and both buttons open the
                // fallback address.
                var aboutModel: AboutModel? = null
                // Loading and error states are ignored here; only a successful fetch changes
                // anything.
                webViewModel.aboutStatus.observe(viewLifecycleOwner, Observer<WebViewState> {

                    when {
                        it is WebViewState.Loading -> {

                        }
                        it is WebViewState.fetctedAbout -> {

                            aboutModel = it.response
                        }
                        it is WebViewState.fetchAboutError -> {

                        }
                    }

                })

                webViewModel.getAbout()


                rootView.findViewById<ConstraintLayout>(R.id.appStore).setOnClickListener {
                    val url = if (aboutModel != null) aboutModel?.app_store else "http://www.films.example"
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(browserIntent)
                }

                rootView.findViewById<ConstraintLayout>(R.id.googlePlayStore).setOnClickListener {
                    val url = if (aboutModel != null) aboutModel?.play_store else "http://www.films.example"
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(browserIntent)
                }


                // The span offsets below are fixed character indices into this literal, so any
                // edit to the text before or inside the address must shift them to match.
                val linkString = "\u101b\u102f\u1015\u103a\u101b\u103e\u1004\u103a\u1010\u103d\u1031\u1000\u102d\u102f\u1000\u103c\u100a\u1037\u103a\u101b\u103e\u102f\u1016\u102d\u102f\u1037 APP \u1021\u102c\u1038 Google Play Store \u1019\u103e Download \u1006\u103d\u1032\u104d\u101e\u1031\u102c\u103a\u104e\u1004\u103a\u1038\u104a " +
                        "www.films.example Website \u1019\u103e \u104e\u1004\u103a\u1038\u101d\u1014\u103a\u1006\u1031\u102c\u1004\u103a\u1019\u103e\u102f\u101b\u101a\u1030\u1015\u103c\u102e\u1038 \u1010\u1005\u103a\u101b\u1000\u103a (\u1049\u1049) \u1000\u103b\u1015\u103a \u1016\u103c\u1004\u1037\u103a \u1000\u103c\u100a\u1037\u103a\u101b\u103e\u102f\u1014\u102d\u102f\u1004\u103a\u1019\u103e\u102c \u1016\u103c\u1005\u103a\u1015\u102b\u1010\u101a\u103a\u104b"


                // Characters 79 to 96 are clickable, since the end index 97 is exclusive.
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the span.
                val spannableString = SpannableString(linkString)

                // the clickable range covers the web address inside the text
                spannableString.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {

                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.films.example"))
                        startActivity(intent)
                    }
                }, 79, 97, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)


                rootView.findViewById<AppCompatTextView>(R.id.lbAboutLink).text = spannableString
                rootView.findViewById<AppCompatTextView>(R.id.lbAboutLink).highlightColor = Color.BLUE
                // Without LinkMovementMethod the TextView sends no taps to the ClickableSpan;
                // highlightColor tints the span while it is pressed.
                rootView.findViewById<AppCompatTextView>(R.id.lbAboutLink).movementMethod = LinkMovementMethod.getInstance()


                // Bounds are given in dp times density, so 30 by 24 dp on a device with density
                // 2.0 becomes 60 by 48 pixels after rounding.
                val density = resources.displayMetrics.density


                val logo = ContextCompat.getDrawable(baseActivity, R.drawable.tabtube_logo)
                logo?.setBounds(0, 0, (30 * density).roundToInt(), (24 * density).roundToInt())

                val movie = ContextCompat.getDrawable(baseActivity, R.drawable.all_movie_icon)
                movie?.setBounds(0, 0, (30 * density).roundToInt(), (24 * density).roundToInt())

                val lang = ContextCompat.getDrawable(baseActivity, R.drawable.language)
                lang?.setBounds(0, 0, (30 * density).roundToInt(), (24 * density).roundToInt())


            }
            FAQ -> {

                Timber.d("Term ApiCALl FAQ")
                // FAQ reuses termStatus and the same renderer, so getFaq must post its result as a
                // TermAndConditionSuccess for the text to appear.
                webViewModel.termStatus.observe(viewLifecycleOwner, Observer<WebViewState> {
                    renderTermAndConditoin(it)
                })
                webViewModel.getFaq()
                rootView.findViewById<AppCompatImageView>(R.id.ivLogo).setImageResource(R.drawable.ic_faq_bg)


            }
            // The contact screen makes no request on open; the links come from string resources
            // and the form posts only when Send is tapped.
            CONTACT -> {


                rootView.findViewById<AppCompatTextView>(R.id.lbFbLink).setOnClickListener {


                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.lb_fb_link)))
                    startActivity(intent)

                }
                rootView.findViewById<AppCompatTextView>(R.id.lbWebLink).setOnClickListener {

                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.lb_web_link)))
                    startActivity(intent)

                }

                initContactView()


            }
            else -> {


            }


        }


    }

    /**
     * The contact layout's spinner has the id progressLoading, unlike pbLoading in the term
     * layout; each renderer looks up its own id.
     */
    private fun initContactView() {


        val edName = rootView.findViewById<AppCompatEditText>(R.id.edName)
        val edEmail = rootView.findViewById<AppCompatEditText>(R.id.edEmail)
        val edPhone = rootView.findViewById<AppCompatEditText>(R.id.edPhone)
        val edMessage = rootView.findViewById<AppCompatEditText>(R.id.edMessage)
        val edReason = rootView.findViewById<AppCompatEditText>(R.id.edReason)


        webViewModel.formStatuds.observe(viewLifecycleOwner, Observer<WebViewState> {

            when {
                it is WebViewState.Loading -> {


                    val pbLoading = rootView.findViewById<ProgressBar>(R.id.progressLoading)
                    show(pbLoading)
                }

                it is WebViewState.formSubmited -> {

                    val pbLoading = rootView.findViewById<ProgressBar>(R.id.progressLoading)
                    hide(pbLoading)

                    val dialog = MaterialDialog(baseActivity)
                    // Each dialog string is read from resources and passed through fromHtml;
                    // calling toString keeps only the plain text.
                    dialog.title(text = getString(R.string.lb_success_title).fromHtml().toString())
                    dialog.message(text = getString(R.string.form_submitted).fromHtml().toString())
                    dialog.positiveButton(text = getString(R.string.btn_close).fromHtml().toString())
                    // The positive button text is forced to white after the button is created, so
                    // its background must be dark enough to read.
                    dialog.getActionButton(WhichButton.POSITIVE).updateTextColor(Color.WHITE)

                    dialog.show()

                }
                it is WebViewState.formSubmitError -> {

                    val pbLoading = rootView.findViewById<ProgressBar>(R.id.progressLoading)
                    hide(pbLoading)

                    val dialog = MaterialDialog(baseActivity)
                    dialog.title(text = getString(R.string.lb_error_title).fromHtml().toString())
                    dialog.message(text = getString(R.string.form_submit_error).fromHtml())
                    dialog.positiveButton(text = getString(R.string.btn_close).fromHtml())
                    dialog.getActionButton(WhichButton.POSITIVE).updateTextColor(Color.WHITE)

                    dialog.show()


                }
            }

        })

        // Send only goes ahead when all five fields hold at least one character; if any is empty
        // the tap does nothing and shows no message. Text made only of spaces still passes.
        rootView.findViewById<MaterialButton>(R.id.btnSend).setOnClickListener {


            if (
                !edName.text.isNullOrEmpty() &&
                !edEmail.text.isNullOrEmpty() &&
                !edPhone.text.isNullOrEmpty() &&
                !edMessage.text.isNullOrEmpty() &&
                !edReason.text.isNullOrEmpty()

            ) {

                // The JSON keys are name, email, phone, subject and message; subject is taken from
                // the reason field.
                val json = JSONObject()
                json.put("name", edName.text)
                json.put("email", edEmail.text)
                json.put("phone", edPhone.text)
                json.put("subject", edReason.text)
                json.put("message", edMessage.text)

                val body = Utils.getBody(json)
                webViewModel.submitFomr(body)


            }


        }


    }


    /**
     * Only Loading, Error and TermAndConditionSuccess are handled; any other state leaves the
     * screen as it is. Both final states hide the spinner first.
     */
    private fun renderTermAndConditoin(viewState: WebViewState) {


        when {
            viewState is WebViewState.Loading -> {

                val pbLoading = rootView.findViewById<ProgressBar>(R.id.pbLoading)
                show(pbLoading)

            }
            viewState is WebViewState.Error -> {

                val pbLoading = rootView.findViewById<ProgressBar>(R.id.pbLoading)
                hide(pbLoading)


                // If the throwable has no localized message, the error text becomes empty.
                rootView.findViewById<AppCompatTextView>(R.id.lbError).text = viewState.throwable.localizedMessage
            }
            viewState is WebViewState.TermAndConditionSuccess -> {

                val pbLoading = rootView.findViewById<ProgressBar>(R.id.pbLoading)
                hide(pbLoading)

                val data = viewState.termAndCondition.data
                loadHtml(data, rootView.findViewById(R.id.lbWeb))
            }
        }

    }

    /**
     * From API 24 (N), FROM_HTML_MODE_COMPACT is used, which puts a single line break between
     * block elements. Older releases only have the one-argument form.
     */
    private fun loadHtml(html: String, textView: AppCompatTextView) {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.text = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT)
        } else {
            textView.text = Html.fromHtml(html)
        }


    }

    private fun initComponent() {}
}
