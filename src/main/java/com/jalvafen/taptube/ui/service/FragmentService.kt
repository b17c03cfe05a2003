/*
 * Builds the stop-subscription screen entirely in onCreateView. It inflates the layout and sets
 * the host activity's title, then shows the stored phone number if one is saved. The stop button's
 * click is passed to the host activity's stopServivce.
 */
package com.jalvafen.taptube.ui.service

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView

import com.jalvafen.taptube.R
import com.jalvafen.taptube.ui.base.BaseFragment
import com.jalvafen.taptube.ui.base.Label
import com.jalvafen.taptube.utils.SharePref
import com.google.android.material.button.MaterialButton

class FragmentService : BaseFragment() {

    private lateinit var rootView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_stop_service, container, false)

        val sharePref: SharePref = SharePref(baseActivity)
        val phoneNumber = sharePref.phoneNumber
        // The title label is looked up on the activity, not on rootView, because it sits outside
        // this fragment's layout.
        val lbTitle: AppCompatTextView = baseActivity.findViewById(R.id.lbTitle)
        lbTitle.text = getString(R.string.lb_stop_subscribe)

        // If no number is saved, the phone label keeps whatever text the layout gives it.
        phoneNumber?.let {
            val lbPhoneNumber: Label = rootView.findViewById(R.id.lbPhone)
            lbPhoneNumber.text = phoneNumber
        }

        val btnStop: MaterialButton =  rootView.findViewById(R.id.btnStopService)
        btnStop.setOnClickListener {
            baseActivity.stopServivce()
        }

        return rootView
    }

}
