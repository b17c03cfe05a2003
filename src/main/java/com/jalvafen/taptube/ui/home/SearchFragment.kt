/*
 * Shows search results for the text from the activity's search field. load clears the title, sets
 * the adapter type to Search and maps the search states to the base displays. It then subscribes
 * to the activity's searchSubject, so each emitted text starts a search. That subscription lives
 * outside the base class's composite and is disposed here.
 */
package com.jalvafen.taptube.ui.home

import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import com.jalvafen.taptube.R
import com.jalvafen.taptube.ui.base.MovieListFragment
import io.reactivex.disposables.Disposable
import org.koin.android.viewmodel.ext.android.viewModel

/**
 * Searches for the text typed in the toolbar's search field.
 */
class SearchFragment : MovieListFragment() {
    private val homeViewModel: HomeViewModel by viewModel()
    private var search: Disposable? = null

    override fun load() {
        baseActivity.findViewById<AppCompatTextView>(R.id.lbTitle).text = ""
        movieAdapter.setType("Search")
        homeViewModel.searchMovieStatus.observe(viewLifecycleOwner, Observer {
            when (it) {
                is HomeViewState.FetchSearchMovie -> showLoading()
                is HomeViewState.FetchedSearchMovie -> showMovies(it.movies)
                is HomeViewState.FetchSearchMovieEror -> showError(it.throwable)
            }
        })
        // Each emission calls searchMovie directly, so every value the subject emits becomes a
        // request.
        search = baseActivity.searchSubject.subscribe { homeViewModel.searchMovie(it) }
    }

    override fun onDestroyView() {
        // The ?. call is needed because search stays null if load never ran.
        search?.dispose()
        super.onDestroyView()
    }
}
