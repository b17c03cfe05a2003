/*
 * Builds the user screen: it fills a phone label from SharePref, wires a button to the favorites
 * destination, and shows the favorite count when FavoriteViewModel reports it. The observer is
 * attached before getAllFavorite() starts the load, and onResume resets the activity's shared
 * title text.
 */
package com.jalvafen.taptube.ui.auth.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController

import com.jalvafen.taptube.R
import com.jalvafen.taptube.ui.base.BaseFragment
import com.jalvafen.taptube.ui.base.Label
import com.jalvafen.taptube.ui.fav.FavoriteViewModel
import com.jalvafen.taptube.ui.fav.FavoriteViewState
import com.jalvafen.taptube.utils.SharePref
import com.google.android.material.button.MaterialButton

import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.viewModel

class UserInformationFragment : BaseFragment() {

    /**
     * Assigned in onCreateView. The favorite observer looks up its label through this view, so it
     * must be set before any state arrives.
     */
    private lateinit var rootView: View
    private val sharePref: SharePref by inject()
    private val favoriteViewModel: FavoriteViewModel by viewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_user, container, false)
        baseActivity.toggleToolbar(false)

        val lbPhone = rootView.findViewById<MaterialButton>(R.id.lbPhone)
        lbPhone.text = getString(R.string.lb_phone) + " " + sharePref.phoneNumber
        val btnFavorite = rootView.findViewById<MaterialButton>(R.id.btnFavorite)

        btnFavorite.setOnClickListener {
            findNavController().navigate(R.id.nav_favorite)
        }

        // Only FetchedFavorite changes the screen, and other states leave the label as the layout
        // defines it. With three favorites, the text is the lbFavoriteVideo string, a space, 3 and
        // the fixed suffix.
        favoriteViewModel.favoriteStatus.observe(viewLifecycleOwner, Observer {
            if (it is FavoriteViewState.FetchedFavorite) {
                val favoriteList = rootView.findViewById<Label>(R.id.lbFavorite)
                favoriteList.text = getString(R.string.lbFavoriteVideo) + " " + it.favoriteModel.size + " \u1001\u102f"
            }
        })

        favoriteViewModel.getAllFavorite()
        return rootView
    }

    override fun onResume() {
        super.onResume()
        val lbTitle = baseActivity.findViewById<AppCompatTextView>(R.id.lbTitle)
        lbTitle.text = getString(R.string.lb_our_information)
    }
}
