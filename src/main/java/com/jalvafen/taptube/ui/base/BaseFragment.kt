/*
 * Gives subclass fragments a MainActivity reference set in onAttach, and attaching to any other
 * activity fails at the cast.
 */
package com.jalvafen.taptube.ui.base

import android.content.Context

import androidx.fragment.app.Fragment

import com.jalvafen.taptube.MainActivity

abstract class BaseFragment : Fragment() {

    lateinit var baseActivity: MainActivity

    override fun onAttach(context: Context) {
        super.onAttach(context)
        baseActivity = context as MainActivity
    }
}
