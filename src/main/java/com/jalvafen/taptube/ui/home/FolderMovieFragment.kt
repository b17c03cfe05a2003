/*
 * Shows a folder's movies. load titles the activity from the "title" argument and sets the adapter
 * type to GRID. It maps the folder states to the base class's displays and requests page 1 of
 * either the folder or the whole catalogue.
 */
package com.jalvafen.taptube.ui.home

import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import com.jalvafen.taptube.R
import com.jalvafen.taptube.ui.base.MovieListFragment
import org.koin.android.viewmodel.ext.android.viewModel

/**
 * The movies of the "folderId" argument, or all movies when it is absent.
 */
class FolderMovieFragment : MovieListFragment() {
    private val homeViewModel: HomeViewModel by viewModel()

    override fun load() {
        baseActivity.findViewById<AppCompatTextView>(R.id.lbTitle).text = arguments?.getString("title")
        movieAdapter.setType("GRID")
        homeViewModel.folderByMovieStatus.observe(viewLifecycleOwner, Observer {
            when (it) {
                is HomeViewState.FetchFolderByMovie -> showLoading()
                is HomeViewState.FetchedFolderByMovie -> showMovies(it.movies)
                is HomeViewState.FetchFolderByMovieError -> showError(it.throwable)
            }
        })
        // as? Int yields null both when the argument is missing and when it is not an Int, and in
        // either case all movies are loaded.
        val folderId = arguments?.get("folderId") as? Int
        if (folderId != null) homeViewModel.getFolderByMovies(1, folderId) else homeViewModel.getAllMovieWithPagination(1)
    }
}
