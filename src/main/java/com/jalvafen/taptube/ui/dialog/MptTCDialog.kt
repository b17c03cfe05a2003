/*
 * Full-screen dialog that loads a terms page into a WebView, with accept and cancel buttons.
 * Accepting dismisses the dialog and then runs a callback the caller supplied beforehand.
 */
package com.jalvafen.taptube.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.fragment.app.DialogFragment

import com.jalvafen.taptube.R
import com.google.android.material.button.MaterialButton

class MptTCDialog : DialogFragment() {

    override fun onStart() {
        super.onStart()
        dialog?.apply {
            // Sizing is done in onStart, when the dialog's window exists, so it fills the screen;
            // the !! throws if there is no window.
            window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    /**
     * Stays null until setCallback is called, and while it is null the accept button does nothing.
     */
    private var callback:(() -> Unit)? = null
    fun setCallback(closeCallback: (() -> Unit)) {
        callback = closeCallback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        (inflater.inflate(R.layout.layout_mpt_term_dialog,container,false)).apply {
            isCancelable = true
            findViewById<MaterialButton>(R.id.btnAccept).setOnClickListener {
               // With no callback set, the click is ignored and the dialog stays open.
               callback?.let {
                   dismiss()
                   it.invoke()
               }
            }

            findViewById<WebView>(R.id.webView).apply {
                loadUrl("http://app-terms.example/termandcondition")
            }

            findViewById<MaterialButton>(R.id.btnCancel).setOnClickListener {
                dismiss()
            }

            // Returning from inside apply hands the inflated view back as onCreateView's result.
            return this
        }
    }
}
