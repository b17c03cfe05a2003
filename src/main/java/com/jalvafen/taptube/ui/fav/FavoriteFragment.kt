/*
 * Shows the favorites screen. load sets the activity title and marks the adapter as a favorites
 * list. It then maps each FavoriteViewState to the base class's loading, list or error display and
 * asks for all favorites.
 */
package com.jalvafen.taptube.ui.fav

import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import com.jalvafen.taptube.R
import com.jalvafen.taptube.ui.base.MovieListFragment
import org.koin.android.viewmodel.ext.android.viewModel

/**
 * The favorite movies of the signed-in number.
 */
class FavoriteFragment : MovieListFragment() {
    private val favoriteViewModel: FavoriteViewModel by viewModel()

    override fun load() {
        baseActivity.findViewById<AppCompatTextView>(R.id.lbTitle).text = getString(R.string.lbFavoriteVideo)
        // This must be set before the first showMovies, which checks it to pick setFavvideo.
        movieAdapter.isFavoriteList = true
        // Observing with viewLifecycleOwner removes the observer with the view, so a recreated
        // view does not add a second one.
        favoriteViewModel.favoriteStatus.observe(viewLifecycleOwner, Observer {
            when (it) {
                is FavoriteViewState.Loading -> showLoading()
                is FavoriteViewState.FetchedFavorite -> showMovies(it.favoriteModel)
                is FavoriteViewState.FetctFavoriteError -> showError(it.throwable)
            }
        })
        favoriteViewModel.getAllFavorite()
    }
}
